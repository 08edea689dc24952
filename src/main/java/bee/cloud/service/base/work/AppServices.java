package bee.cloud.service.base.work;

import lombok.Data;

/**
 * The framework's contract for the services of the application and their instances.
 */
public interface AppServices {

  @Data
  class Instance {
    private String serviceId;
    private String host;
    private int port;
  }
}
