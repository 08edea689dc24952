/*
 * Passes the configuration text bound under nacos.config.error, which holds the messages output
 * when exceptions are thrown, to Init.initException. go() runs the inherited init() when
 * ProjectInit calls it.
 */
package bee.service.config.init;

import bee.cloud.engine.db.Init;
import bee.cloud.service.base.work.Work;
import bee.cloud.service.core.annotation.BInit;
import bee.service.config.NacosConfig;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 抛出异常时输出的错误信息
 *
 */
@Component
@ConfigurationProperties("nacos.config.error")
@BInit
public class ErrorConfig extends NacosConfig implements Work.WInit {

    @Override
    public void getConfig(final String content) {
        Init.initException(content);
    }

    @Override
    public void go() {
        init();
    }

}
