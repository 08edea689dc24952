package bee.cloud.ri.http;

/** Stand-in for the framework's HTTP client, handing on to the JDK's java.net.http client. */
public class HttpClient {
  private final java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();

  public Http createHttp(final String url, final Http.Method method) {
    return new Http(client, url, method);
  }
}
