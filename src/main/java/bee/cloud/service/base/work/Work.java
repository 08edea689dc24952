package bee.cloud.service.base.work;

/**
 * The framework's work contracts that a module implements.
 */
public interface Work {

  interface FlushConfig {
    void flush();
  }

  interface WInit {
    void go();
  }

  interface ESInit {
    void go(String content);
  }
}
