package bee.cloud.engine.db;

import bee.tool.Tool;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Stand-in for the framework engine's config init: each step reads the text it is handed as
 * properties and logs which keys it took. No engine is behind it.
 */
public class Init {

  public static void initPubConfig(final String content) {
    took("initPubConfig", content);
  }

  public static void initCache(final String content) {
    took("initCache", content);
  }

  public static void initAPIConfig(final String content) {
    took("initAPIConfig", content);
  }

  public static void initDS(final String content) {
    took("initDS", content);
  }

  public static void initException(final String content) {
    took("initException", content);
  }

  private static void took(final String step, final String content) {
    Properties properties = new Properties();
    try {
      if (content != null) properties.load(new StringReader(content));
    } catch (IOException e) {
      Tool.Log.error(e);
    }
    Tool.Log.info("{} took {}", step, new TreeSet<>(properties.stringPropertyNames()));
  }
}
