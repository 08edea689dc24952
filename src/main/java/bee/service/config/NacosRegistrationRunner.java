/*
 * Command-line runner that Spring Boot calls once after startup when it is registered as a bean;
 * it only writes a log line.
 */
package bee.service.config;

import bee.tool.Tool;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;

public class NacosRegistrationRunner implements CommandLineRunner {

  @Autowired private NacosClient client;

  @Override
  public void run(final String... args) throws Exception {
    Tool.Log.info("NacosRegistrationRunner");
  }
}
