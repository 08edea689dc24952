/*
 * Loads the cache configuration text bound under nacos.config.cache through Init.initCache, and
 * go() runs the inherited init(). Its @BInit(-1) sorts it ahead of WInit beans with larger values.
 */
package bee.service.config.init;

import bee.cloud.engine.db.Init;
import bee.cloud.service.base.work.Work;
import bee.cloud.service.core.annotation.BInit;
import bee.service.config.NacosConfig;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties("nacos.config.cache")
@BInit(-1)
public class CacheConfig extends NacosConfig implements Work.WInit {
    @Override
    public void getConfig(final String content) {
        Init.initCache(content);
        // This is set only after initCache returns, so a failure there leaves the flag unset.
        System.setProperty("bee.cache.servercache", "true");
    }

    @Override
    public void go() {
        init();
    }
}
