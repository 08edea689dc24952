/*
 * Drives startup configuration. After the Spring context starts, run() calls go() on every
 * Work.WInit bean in ascending @BInit order. onApplicationEvent logs the description of each
 * ActionConfigEvent that the dynamic config starter publishes.
 */
package bee.service.config.init;

import bee.cloud.service.base.work.Work;
import bee.cloud.service.core.annotation.BInit;
import bee.tool.Tool;

import com.purgeteam.dynamic.config.starter.annotation.EnableDynamicConfigEvent;
import com.purgeteam.dynamic.config.starter.event.ActionConfigEvent;

import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationListener;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

@Component
@EnableDynamicConfigEvent
public class ProjectInit implements ApplicationRunner, ApplicationListener<ActionConfigEvent> {
    @Autowired
    private List<Work.WInit> inits;

    @Override
    public void onApplicationEvent(final ActionConfigEvent event) {
        Tool.Log.info(event.getEventDesc());
    }

    /**
     * Runs once after the application context has started and loads the configuration: go() of
     * every Work.WInit bean, in ascending @BInit value.
     */
    @Override
    public void run(final ApplicationArguments args) throws Exception {
        Tool.Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>开始初始化配置文件>>>>>>>>>>>>>>>>>>>>>>>>");

        // Every WInit bean must carry @BInit, because findAnnotation otherwise returns null and
        // the comparator throws a NullPointerException. The list stream is ordered, so sorted() is
        // stable and beans with equal values keep their injection order. For example, beans at -1
        // run before any bean at 0.
        inits.stream()
                .sorted(Comparator.comparingInt(init -> AnnotationUtils.findAnnotation(init.getClass(), BInit.class).value()))
                .forEach(Work.WInit::go);
        Tool.Log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>初始化配置文件完成>>>>>>>>>>>>>>>>>>>>>>>>");
    }

}
