/*
 * Base for a subclass that follows one Nacos data id and group: init fetches the current text,
 * subscribes for changes, stores the text and passes it to the subclass's getConfig on load and on
 * each change. flush republishes the stored text with a timestamp line so that Nacos records a
 * change and every subscriber is notified again.
 */
package bee.service.config;

import bee.cloud.service.base.work.Work;
import bee.tool.Tool;
import bee.tool.string.Format;
import bee.tool.string.MD5;

import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

import java.util.concurrent.Executor;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;

@Data
public abstract class NacosConfig implements Work.FlushConfig {
  @Autowired private NacosClient client;
  private String group = "DEFAULT_GROUP";
  private String dataId;
  private boolean enable = true;
  private String preSign = null;
  private String content;

  public abstract void getConfig(String content);

  private void setConfig(final String content) {
    this.content = content;
  }

  public void init() {
    try {
      // When disabled or without a dataId nothing is loaded and content stays null.
      if (!enable || Format.isEmpty(dataId)) return;
      ConfigService configService = client.getConfigService();
      if (configService == null) return;
      // Fetches the current text with a 5000 ms timeout and registers the listener in the same
      // call.
      final String content =
          configService.getConfigAndSignListener(
              dataId,
              group,
              5000,
              new Listener() {
                @Override
                public Executor getExecutor() {
                  // Runs each callback directly on the notifying thread rather than on a separate
                  // pool.
                  return t -> t.run();
                }

                @Override
                public void receiveConfigInfo(final String configInfo) {
                  // Identical pushes are skipped by comparing MD5 signatures; preSign starts null
                  // and the initial load does not set it, so the first push always passes.
                  String sign = MD5.encode(configInfo);
                  if (sign.equals(preSign)) return;
                  preSign = sign;
                  Thread.currentThread().setName("bee_nacos");
                  Tool.Log.info("Nacos配置文件更新，分组：{}，文件：{}", group, dataId);
                  setConfig(configInfo);
                  getConfig(configInfo);
                }
              });
      setConfig(content);
      getConfig(content);
    } catch (NacosException e) {
      Tool.Log.error(e);
    }
  }

  // 强制更新服务配置（主要是让nacos配置变更）
  public void flush() {
    // Appending a comment line with the current milliseconds makes the text differ, e.g. "a=1"
    // becomes "a=1\n#" followed by the time.
    String newContent = content + '\n' + "#" + System.currentTimeMillis();
    try {
      ConfigService configService = client.getConfigService();
      if (configService == null) return;
      configService.publishConfig(dataId, group, newContent);
    } catch (NacosException e) {
      Tool.Log.error(e);
    }
  }
}
