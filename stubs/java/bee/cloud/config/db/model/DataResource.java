package bee.cloud.config.db.model;

import bee.tool.Tool;

/** Stand-in for the framework engine's database schema: logs the call. */
public class DataResource {
  public static void init() {
    Tool.Log.info("DataResource.init");
  }
}
