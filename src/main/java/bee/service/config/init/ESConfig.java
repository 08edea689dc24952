/*
 * Forwards the configuration text bound under nacos.config.es to an optional Work.ESInit bean, and
 * go() runs the inherited init().
 */
package bee.service.config.init;

import bee.cloud.service.base.work.Work;
import bee.cloud.service.core.annotation.BInit;
import bee.service.config.NacosConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties("nacos.config.es")
@BInit
public class ESConfig extends NacosConfig implements Work.WInit {
    @Autowired(required = false)
    private Work.ESInit es;

    @Override
    public void getConfig(final String content) {
        // The ESInit bean is injected with required = false, so without one the content is dropped
        // and nothing else happens.
        if (es != null) {
            es.go(content);
        }
    }

    @Override
    public void go() {
        init();
    }
}
