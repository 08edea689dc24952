/*
 * Passes the configuration text bound under nacos.config.api to the engine's API setup through
 * Init.initAPIConfig, and go() runs the inherited init() when ProjectInit calls it.
 */
package bee.service.config.init;

import bee.cloud.engine.db.Init;
import bee.cloud.service.base.work.Work;
import bee.cloud.service.core.annotation.BInit;
import bee.service.config.NacosConfig;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties("nacos.config.api")
@BInit
public class APIConfig extends NacosConfig implements Work.WInit {
    @Override
    public void getConfig(final String content) {
        Init.initAPIConfig(content);
    }

    @Override
    public void go() {
        init();
    }
}
