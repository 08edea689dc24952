package bee.cloud.engine.config;

import bee.tool.Tool;

/** Stand-in for the framework engine's Sqlmap config: logs the file it is handed. */
public class AppConfig {
  public static void instance(final String file) {
    Tool.Log.info("AppConfig.instance took {}", file);
  }
}
