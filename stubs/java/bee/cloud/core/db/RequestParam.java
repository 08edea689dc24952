/*
 * Holds a request's method, URI, header names and JSON body, as the broadcast code reads them.
 */
package bee.cloud.core.db;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * Stand-in for the framework core's request: its header (method, uri, HTTP headers) and JSON body.
 */
public class RequestParam {
  public final Header header;
  private final JsonNode rootNode;

  public RequestParam(final Header header, final JsonNode rootNode) {
    this.header = header;
    this.rootNode = rootNode;
  }

  public JsonNode getRootNode() {
    return rootNode;
  }

  public static class Header {
    private final String method;
    private final String uri;
    private final Map<String, String> headers;

    public Header(final String method, final String uri, final Map<String, String> headers) {
      this.method = method;
      this.uri = uri;
      this.headers = headers;
    }

    public boolean has(final String name) {
      return headers.containsKey(name);
    }

    public String getUri() {
      return uri;
    }

    public String getMethod() {
      return method;
    }
  }
}
