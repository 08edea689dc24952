/*
 * Context initializer that Spring calls before the application context refreshes; its initialize
 * method makes no change to the context.
 */
package bee.service.config;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

public class NacosInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
  @Override
  public void initialize(final ConfigurableApplicationContext applicationContext) {
  }
}
