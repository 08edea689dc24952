/*
 * Hands the configuration text bound under nacos.config.bee to Init.initPubConfig as shared base
 * settings, and go() runs the inherited init(). Its @BInit(-1) sorts it ahead of any WInit bean
 * with a larger value.
 */
package bee.service.config.init;

import bee.cloud.engine.db.Init;
import bee.cloud.service.base.work.Work;
import bee.cloud.service.core.annotation.BInit;
import bee.service.config.NacosConfig;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 基础配置文件
 *
 */
@Component
@ConfigurationProperties("nacos.config.bee")
@BInit(-1)
public class BeeConfig extends NacosConfig implements Work.WInit {

    @Override
    public void getConfig(final String content) {
        Init.initPubConfig(content);
    }

    @Override
    public void go() {
        init();
    }

}
