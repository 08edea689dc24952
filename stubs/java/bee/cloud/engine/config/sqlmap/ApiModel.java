package bee.cloud.engine.config.sqlmap;

import bee.tool.Tool;

/** Stand-in for the framework engine's common APIs: logs the call. */
public class ApiModel {
  public static void init() {
    Tool.Log.info("ApiModel.init");
  }
}
