/*
 * Static helpers shared across the service: one named logger, a meta folder path, a null-safe
 * collection check, this machine's IPv4 addresses and dashless UUIDs.
 */
package bee.tool;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Collections;
import java.util.StringJoiner;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common helpers of the framework: logging, collections, the local address and paths.
 */
public class Tool {

  public static class Log {
    /**
     * Every call through Log writes to this one logger named bee, whatever class makes it.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("bee");

    public static void info(final String format, final Object... args) {
      LOGGER.info(format, args);
    }

    public static void warn(final String format, final Object... args) {
      LOGGER.warn(format, args);
    }

    public static void error(final Throwable e) {
      // The exception's own message becomes the log text, and the stack trace follows it.
      LOGGER.error(e.getMessage(), e);
    }
  }

  public static class MD5 extends bee.tool.string.MD5 {}

  public static class Path {
    /** The meta folder under the working directory, ending with a separator. */
    public static String getMetaPath() {
      // Resolved against the working directory on each call: run from /srv/app it gives
      // /srv/app/meta/, whether or not that folder exists.
      return new File("meta").getAbsolutePath() + File.separator;
    }
  }

  public static boolean noEmpty(final Collection<?> collection) {
    return collection != null && !collection.isEmpty();
  }

  /** The non-loopback IPv4 addresses of this machine, joined by commas. */
  public static String getLocalIP() {
    StringJoiner ips = new StringJoiner(",");
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        // Interfaces that are down and loopback ones are skipped, and only IPv4 addresses are
        // kept, so a machine with none gives an empty string.
        if (!ni.isUp() || ni.isLoopback()) continue;
        for (InetAddress address : Collections.list(ni.getInetAddresses())) {
          if (address instanceof Inet4Address) ips.add(address.getHostAddress());
        }
      }
    } catch (SocketException e) {
      // On failure the addresses gathered so far are still returned.
      Log.error(e);
    }
    return ips.toString();
  }

  public static String getUUID() {
    return UUID.randomUUID().toString().replace("-", "");
  }
}
