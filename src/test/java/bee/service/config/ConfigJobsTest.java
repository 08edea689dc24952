/*
 * Runs against the whole service started by StandInTest, with stdout captured, to check
 * registration in Nacos, the ordered config load, listener delivery, the flush round trip,
 * disabled loaders and the service's own config events. Tests that read output first note its
 * current length and search only what comes after it, because the capture accumulates across the
 * run. Waits go through await, since Nacos pushes and registrations arrive asynchronously.
 */
package bee.service.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bee.service.config.init.APIConfig;
import bee.service.config.init.ESConfig;
import bee.service.config.init.ErrorConfig;
import bee.service.config.init.ProjectInit;

import com.alibaba.nacos.api.config.ConfigService;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.context.ApplicationContext;

class ConfigJobsTest extends StandInTest {
  @Autowired private ApplicationContext context;
  @Autowired private NacosClient client;
  @Autowired private ProjectInit projectInit;
  @Autowired private APIConfig apiConfig;
  @Autowired private ErrorConfig errorConfig;

  @Test
  void startRegistersTheServiceAndItsRunners() throws Exception {
    // The imported runner must exist exactly once in the context.
    assertEquals(1, context.getBeansOfType(NacosRegistrationRunner.class).size());
    // Polls the server directly, without subscribing, until an instance on this process's port is
    // listed.
    await(() -> {
      try {
        return client.getNamingService().getAllInstances(client.getApplicationName(), false).stream()
            .anyMatch(i -> i.getPort() == SERVER_PORT);
      } catch (Exception e) {
        // Errors while the naming client is still starting count as not yet registered.
        return false;
      }
    });
  }

  @Test
  void loadsEachConfigInBInitOrderIntoItsEngineStep(final CapturedOutput output) throws Exception {
    int from = output.getOut().length();
    // Runs the whole init again so its log lines fall after the noted offset.
    projectInit.run(null);
    String out = output.getOut().substring(from);
    int at = 0;
    // Each indexOf starts at the previous match, so the steps must appear in this order; initCache
    // takes no keys because no cache config is published, and ESInit receives the raw
    // es.properties text, which begins with es.
    for (String step : List.of("开始初始化配置文件", "initPubConfig took [bee.loaded]", "initCache took []",
        "initAPIConfig took [api.loaded]", "Bee.refresh", "ConnectionPoolFactory.clear", "initDS took [db.loaded]",
        "DataResource.init", "ApiModel.init", "AppConfig.instance took " + bee.tool.Tool.Path.getMetaPath()
        + "application.xml", "Bee.refreshed", "ESInit took es.", "initException took [error.loaded]",
        "初始化配置文件完成")) {
      at = out.indexOf(step, at);
      assertTrue(at >= 0, step);
    }
    // The run must also leave bee.cache.servercache set to true as a system property.
    assertEquals("true", System.getProperty("bee.cache.servercache"));
  }

  @Test
  void handsOnAPushedConfigOnce(final CapturedOutput output) throws Exception {
    // A second init adds a second listener, as a re-init does: the MD5 check hands each content on once.
    apiConfig.go();
    ConfigService config = client.getConfigService();
    // New content must reach initAPIConfig through the listener.
    config.publishConfig("api.properties", "DEFAULT_GROUP", "api.pushed=1");
    await(() -> output.getOut().contains("initAPIConfig took [api.pushed]"));
    // Identical content has an unchanged MD5, so it must not be handed on again.
    config.publishConfig("api.properties", "DEFAULT_GROUP", "api.pushed=1");
    // A fixed wait gives any duplicate delivery time to show before counting.
    Thread.sleep(2000);
    // Splitting with limit -1 keeps trailing pieces, so the occurrence count is pieces minus one:
    // one match gives two pieces.
    assertEquals(1, output.getOut().split("initAPIConfig took \\[api.pushed]", -1).length - 1);
  }

  @Test
  void flushPublishesTheContentWithAStampThatComesBack(final CapturedOutput output) throws Exception {
    String before = errorConfig.getContent();
    int from = output.getOut().length();
    errorConfig.flush();
    // The flushed content comes back as the old text plus a newline, # and digits.
    await(() -> errorConfig.getContent().matches(before + "\n#\\d+"));
    // The returned content has to run through initException again after the flush.
    await(() -> output.getOut().indexOf("initException took [error.loaded]", from) > 0);
  }

  @Test
  void disabledOrWithoutDataIdReadsNothingAndListensToNothing() throws Exception {
    // createBean builds a fresh, container-wired ESConfig apart from the context's own, defaulting
    // to es.properties.
    ESConfig disabled = context.getAutowireCapableBeanFactory().createBean(ESConfig.class);
    assertEquals("es.properties", disabled.getDataId());
    disabled.setEnable(false);
    disabled.go();
    ESConfig noDataId = context.getAutowireCapableBeanFactory().createBean(ESConfig.class);
    noDataId.setDataId("");
    noDataId.go();
    // Both loaders would listen to this dataId; content still null after the wait shows neither
    // read nor subscribed.
    client.getConfigService().publishConfig("es.properties", "DEFAULT_GROUP", "es.changed=1");
    Thread.sleep(2000);
    assertNull(disabled.getContent());
    assertNull(noDataId.getContent());
  }

  @Test
  void logsTheChangeOfTheServicesOwnConfig(final CapturedOutput output) throws Exception {
    client.getConfigService().publishConfig(client.getApplicationName() + ".properties", "DEFAULT_GROUP", "greeting=hello");
    // The expected text is the description ActionConfigEventPublisher builds from the changed
    // keys.
    await(() -> output.getOut().contains("Config changed: {greeting=hello}"));
  }
}
