package bee.service.config.init;

import bee.tool.Tool;

import com.purgeteam.dynamic.config.starter.annotation.EnableDynamicConfigEvent;
import com.purgeteam.dynamic.config.starter.event.ActionConfigEvent;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
@EnableDynamicConfigEvent
public class ProjectInit implements ApplicationRunner, ApplicationListener<ActionConfigEvent> {

    /**
     * Logs the description of each dynamic config change event.
     */
    @Override
    public void onApplicationEvent(final ActionConfigEvent event) {
        event.getSource();
        final String eventDesc = event.getEventDesc();
        event.getPropertyMap();
        Tool.Log.info(eventDesc);

    }

    /**
     * Runs once after the application context has started. It writes two log lines and loads no
     * configuration itself.
     */
    @Override
    public void run(final ApplicationArguments args) throws Exception {
        Tool.Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>开始初始化配置文件>>>>>>>>>>>>>>>>>>>>>>>>");

        Tool.Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>初始化配置文件完成>>>>>>>>>>>>>>>>>>>>>>>>");
    }

}
