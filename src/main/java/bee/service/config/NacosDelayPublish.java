/*
 * Scheduled task that fires ten seconds after scheduling starts; a fixed rate of Long.MAX_VALUE
 * milliseconds means it does not recur in practice, and its run sets the registered flag once.
 */
package bee.service.config;

import com.alibaba.nacos.api.annotation.NacosInjected;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;

public class NacosDelayPublish {

  @NacosInjected private NamingService namingService;

  @Autowired private NacosService nacosService;

  /**
   * Volatile so a write made on the scheduler thread is visible to other threads.
   */
  private volatile boolean registered = false;

  @Scheduled(initialDelay = 10000, fixedRate = Long.MAX_VALUE)
  public void registerService() throws NacosException {
    if (!registered) {
      registered = true;
    }
  }
}
