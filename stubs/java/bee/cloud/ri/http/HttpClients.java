package bee.cloud.ri.http;

/** Stand-in for the framework's HTTP client factory. */
public class HttpClients {
  public static HttpClient getHttpClient() {
    return new HttpClient();
  }
}
