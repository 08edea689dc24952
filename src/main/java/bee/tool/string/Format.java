/*
 * True for null, empty or whitespace-only text, because the string is trimmed first.
 */
package bee.tool.string;

public class Format {
  public static boolean isEmpty(final String str) {
    return str == null || str.trim().isEmpty();
  }
}
