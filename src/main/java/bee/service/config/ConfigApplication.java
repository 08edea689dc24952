/*
 * Boots the config service with Spring Boot, scanning every package under bee, enabling scheduled
 * methods and Nacos discovery, and importing the two Nacos classes as beans.
 */
package bee.service.config;

import com.alibaba.nacos.api.annotation.NacosProperties;
import com.alibaba.nacos.spring.context.annotation.discovery.EnableNacosDiscovery;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication(scanBasePackages = "bee")
@EnableNacosDiscovery(globalProperties = @NacosProperties(serverAddr = "${nacos.host}"))
@EnableScheduling
@Import({NacosDelayPublish.class, NacosRegistrationRunner.class})
public class ConfigApplication {
  public static void main(final String[] args) {
    SpringApplication.run(ConfigApplication.class, args);
  }
}
