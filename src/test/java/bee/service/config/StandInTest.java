package bee.service.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import nacos.NacosServer;

import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Starts the service as the start class joins it, on a free port, against the Nacos stand-in
 * started on another, with the config files of the six beans but cache's published.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@ExtendWith(OutputCaptureExtension.class)
abstract class StandInTest {
  static final int SERVER_PORT;

  static {
    try (ServerSocket socket = new ServerSocket(0)) {
      String host = "127.0.0.1:" + NacosServer.start(0).getAddress().getPort();
      System.setProperty("nacos.host", host);
      SERVER_PORT = socket.getLocalPort();
      System.setProperty("server.port", String.valueOf(SERVER_PORT));
      ConfigService config = NacosFactory.createConfigService(host);
      for (String name : new String[] {"bee", "api", "db", "es", "error"}) {
        config.publishConfig(name + ".properties", "DEFAULT_GROUP", name + ".loaded=1");
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static void await(final BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) Thread.sleep(100);
    assertTrue(condition.getAsBoolean());
  }
}
