package bee.cloud.engine.db.pool;

import bee.tool.Tool;

/** Stand-in for the framework engine's connection pools: logs the call. */
public class ConnectionPoolFactory {
  public static void clear() {
    Tool.Log.info("ConnectionPoolFactory.clear");
  }
}
