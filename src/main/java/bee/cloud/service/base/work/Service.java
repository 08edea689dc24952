package bee.cloud.service.base.work;

import lombok.Data;

/**
 * The framework's contract for this service's registration and its hosts.
 */
public interface Service {

  @Data
  class Host {
    private String ip;
    private int port;
    private boolean current;
  }
}
