package bee.cloud.engine.es;

import bee.cloud.service.base.work.Work;
import bee.tool.Tool;

import org.springframework.stereotype.Component;

/** Stand-in for the search engine's init: logs the text it is handed. */
@Component
public class ESInitializer implements Work.ESInit {
  @Override
  public void go(final String content) {
    Tool.Log.info("ESInit took {}", content);
  }
}
