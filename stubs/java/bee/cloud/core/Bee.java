package bee.cloud.core;

import bee.tool.Tool;

/** Stand-in for the framework core's refresh marks: logs the calls. */
public class Bee {
  public static void refresh() {
    Tool.Log.info("Bee.refresh");
  }

  public static void refreshed() {
    Tool.Log.info("Bee.refreshed");
  }
}
