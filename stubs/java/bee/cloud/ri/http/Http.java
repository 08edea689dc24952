/*
 * Sends one request through the JDK client; every method, GET included, carries the body, empty by
 * default.
 */
package bee.cloud.ri.http;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** Stand-in for the framework's HTTP request: one JSON request sent by the JDK's client. */
public class Http {
  public enum Method {
    GET,
    POST,
    PUT,
    DELETE
  }

  private final java.net.http.HttpClient client;
  private final HttpRequest.Builder request;
  private final Method method;
  private String body = "";

  Http(final java.net.http.HttpClient client, final String url, final Method method) {
    this.client = client;
    this.request = HttpRequest.newBuilder(URI.create(url));
    this.method = method;
  }

  public void setHeader(final String name, final String value) {
    request.header(name, value);
  }

  public void setJsonParams(final JsonNode json) {
    request.header("Content-Type", "application/json");
    body = json == null ? "" : json.toString();
  }

  public Response execute() {
    try {
      HttpResponse<String> res =
          client.send(
              request.method(method.name(), HttpRequest.BodyPublishers.ofString(body)).build(),
              HttpResponse.BodyHandlers.ofString());
      return new Response(res.statusCode(), res.body());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
  }

  public static class Response {
    private final int status;
    private final String body;

    Response(final int status, final String body) {
      this.status = status;
      this.body = body;
    }

    @Override
    public String toString() {
      return status + " " + body;
    }
  }
}
