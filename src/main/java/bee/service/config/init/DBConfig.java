/*
 * Rebuilds the database layer from the configuration text bound under nacos.config.db. It clears
 * the connection pools, loads the data sources, then loads the table structure, the generic API
 * and the Sqlmap from application.xml under the meta path. The whole rebuild sits between
 * Bee.refresh() and Bee.refreshed(), and go() runs the inherited init() when ProjectInit calls it.
 */
package bee.service.config.init;

import bee.cloud.config.db.model.DataResource;
import bee.cloud.core.Bee;
import bee.cloud.engine.config.AppConfig;
import bee.cloud.engine.config.sqlmap.ApiModel;
import bee.cloud.engine.db.Init;
import bee.cloud.engine.db.pool.ConnectionPoolFactory;
import bee.cloud.service.base.work.Service;
import bee.cloud.service.base.work.Work;
import bee.cloud.service.core.annotation.BInit;
import bee.service.config.NacosConfig;
import bee.tool.Tool;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 数据库配置信息
 *
 */
@Component("dbconfig")
@ConfigurationProperties("nacos.config.db")
@BInit

public class DBConfig extends NacosConfig implements Work.WInit {
    @Autowired(required = false)
    private Service service;

    @Override
    public void getConfig(final String content) {
        // This call is outside the try, so if refresh() itself throws, refreshed() is never
        // reached.
        Bee.refresh();
        try {
            ConnectionPoolFactory.clear();

            // Each later step runs only after this one returns, and an exception skips the
            // remaining steps but still reaches the finally block.
            Init.initDS(content);

            Tool.Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>正在初始化数据库结构>>>>>>>>>>>>>>>>>>>>>>>>");
            DataResource.init();
            Tool.Log.info("<<<<<<<<<<<<<<<<<<<<<<<<<<数据库结构初始化完成<<<<<<<<<<<<<<<<<<<<<<<<<");

            Tool.Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>正在初始化通用API>>>>>>>>>>>>>>>>>>>>>>>>");
            ApiModel.init();
            Tool.Log.info("<<<<<<<<<<<<<<<<<<<<<<<<<<通用API初始化完成<<<<<<<<<<<<<<<<<<<<<<<<<");

            Tool.Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>正在初始化Sqlmap>>>>>>>>>>>>>>>>>>>>>>>>");
            AppConfig.instance(Tool.Path.getMetaPath() + "application.xml");
            Tool.Log.info("<<<<<<<<<<<<<<<<<<<<<<<<<<Sqlmap初始化完成<<<<<<<<<<<<<<<<<<<<<<<<<");

        } finally {
            // This call sits in finally, so refreshed() still runs when any step after refresh()
            // throws.
            Bee.refreshed();
        }
    }

    @Override
    public void go() {
        init();
    }

}
