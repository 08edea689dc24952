package nacos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Nacos server, the service's config centre and registry: the HTTP open API
 * calls that nacos-client 1.4.2 makes, served on loopback over state kept in memory. Start it
 * with {@code java stubs/java/nacos/NacosServer.java [port]} (8848 by default).
 */
public class NacosServer {
  private static final String WORD = "\u0002";
  private static final String LINE = "\u0001";

  /** Config contents keyed by dataId, group and tenant, joined as the listener writes them. */
  private final Map<String, String> configs = new HashMap<>();

  /** Instances keyed by "namespace group@@service", then by ip:port:cluster. */
  private final Map<String, Map<String, Map<String, String>>> services = new TreeMap<>();

  public static void main(final String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8848);
    System.out.println("Nacos stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
  }

  /** Starts the stand-in on a loopback port, 0 for any free one. */
  public static HttpServer start(final int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    NacosServer nacos = new NacosServer();
    server.createContext("/nacos/", exchange -> nacos.handle(exchange));
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    return server;
  }

  private void handle(final HttpExchange exchange) throws IOException {
    Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
    p.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
    String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
    try {
      switch (route) {
        case "GET /nacos/v1/cs/configs":
          String content = config(p);
          reply(exchange, content == null ? 404 : 200, content == null ? "config data not exist" : content);
          break;
        case "POST /nacos/v1/cs/configs":
          publish(p);
          reply(exchange, 200, "true");
          break;
        case "POST /nacos/v1/cs/configs/listener":
          long timeout = Long.parseLong(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout"));
          boolean hold = !"true".equals(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup"));
          String changed = changed(p.get("Listening-Configs"), hold ? timeout - 500 : 0);
          reply(exchange, 200, URLEncoder.encode(changed, StandardCharsets.UTF_8));
          break;
        case "POST /nacos/v1/ns/instance":
          register(p);
          reply(exchange, 200, "ok");
          break;
        case "DELETE /nacos/v1/ns/instance":
          deregister(p);
          reply(exchange, 200, "ok");
          break;
        case "PUT /nacos/v1/ns/instance/beat":
          reply(exchange, 200, beat(p));
          break;
        case "GET /nacos/v1/ns/instance/list":
          reply(exchange, 200, instances(p));
          break;
        case "GET /nacos/v1/ns/service/list":
          reply(exchange, 200, serviceNames(p));
          break;
        default:
          reply(exchange, 404, "no such api: " + route);
      }
    } catch (RuntimeException | InterruptedException e) {
      reply(exchange, 500, String.valueOf(e));
    }
  }

  private static String configKey(final String dataId, final String group, final String tenant) {
    return dataId + WORD + group + (tenant.isEmpty() ? "" : WORD + tenant);
  }

  private static String configKey(final Map<String, String> p) {
    return configKey(p.get("dataId"), p.getOrDefault("group", "DEFAULT_GROUP"), p.getOrDefault("tenant", ""));
  }

  private synchronized String config(final Map<String, String> p) {
    return configs.get(configKey(p));
  }

  private synchronized void publish(final Map<String, String> p) {
    configs.put(configKey(p), p.get("content"));
    System.out.println("config published: " + configKey(p).replace(WORD, " "));
    notifyAll();
  }

  /** The listened keys whose MD5 differs from the one sent, waiting up to holdMillis for one. */
  private synchronized String changed(final String listening, final long holdMillis) throws InterruptedException {
    long deadline = System.currentTimeMillis() + holdMillis;
    while (true) {
      StringBuilder changed = new StringBuilder();
      for (String line : listening.split(LINE)) {
        String[] words = line.split(WORD);
        String key = configKey(words[0], words[1], words.length > 3 ? words[3] : "");
        String content = configs.get(key);
        if (!(content == null ? "" : md5(content)).equals(words.length > 2 ? words[2] : "")) {
          changed.append(key).append(LINE);
        }
      }
      long left = deadline - System.currentTimeMillis();
      if (changed.length() > 0 || left <= 0) return changed.toString();
      wait(left);
    }
  }

  private static String serviceKey(final Map<String, String> p) {
    String name = p.get("serviceName");
    String grouped = name.contains("@@") ? name : p.getOrDefault("groupName", "DEFAULT_GROUP") + "@@" + name;
    return p.getOrDefault("namespaceId", "public") + " " + grouped;
  }

  private static String instanceKey(final Map<String, String> p) {
    return p.get("ip") + ":" + p.get("port") + ":" + p.getOrDefault("clusterName", "DEFAULT");
  }

  private synchronized void register(final Map<String, String> p) {
    Map<String, String> instance = new HashMap<>(p);
    instance.put("lastBeat", String.valueOf(System.currentTimeMillis()));
    services.computeIfAbsent(serviceKey(p), k -> new TreeMap<>()).put(instanceKey(p), instance);
    System.out.println("instance registered: " + serviceKey(p) + " " + instanceKey(p)
        + " healthy=" + p.get("healthy") + " enabled=" + p.get("enable"));
  }

  private synchronized void deregister(final Map<String, String> p) {
    Map<String, Map<String, String>> instances = services.get(serviceKey(p));
    if (instances != null && instances.remove(instanceKey(p)) != null) {
      System.out.println("instance deregistered: " + serviceKey(p) + " " + instanceKey(p));
    }
  }

  private synchronized String beat(final Map<String, String> p) {
    Map<String, String> instance = services.getOrDefault(serviceKey(p), Map.of()).get(instanceKey(p));
    if (instance != null) instance.put("lastBeat", String.valueOf(System.currentTimeMillis()));
    return "{\"clientBeatInterval\":5000,\"lightBeatEnabled\":true,\"code\":"
        + (instance == null ? 20404 : 10200) + "}";
  }

  /** The live instances of a service: ephemeral ones are dropped 30 s after their last beat. */
  private synchronized Map<String, Map<String, String>> live(final String serviceKey) {
    Map<String, Map<String, String>> instances = services.getOrDefault(serviceKey, new TreeMap<>());
    long expired = System.currentTimeMillis() - 30000;
    instances.values().removeIf(i -> !"false".equals(i.get("ephemeral")) && Long.parseLong(i.get("lastBeat")) < expired);
    return instances;
  }

  /** The ServiceInfo JSON that the client reads, with every instance: the client filters them. */
  private synchronized String instances(final Map<String, String> p) {
    String key = serviceKey(p);
    String serviceName = key.substring(key.indexOf(' ') + 1);
    StringJoiner hosts = new StringJoiner(",", "[", "]");
    for (Map<String, String> i : live(key).values()) {
      String cluster = i.getOrDefault("clusterName", "DEFAULT");
      hosts.add("{\"instanceId\":" + quote(i.get("ip") + "#" + i.get("port") + "#" + cluster + "#" + serviceName)
          + ",\"ip\":" + quote(i.get("ip")) + ",\"port\":" + i.get("port")
          + ",\"weight\":" + i.getOrDefault("weight", "1.0")
          + ",\"healthy\":" + !"false".equals(i.get("healthy"))
          + ",\"enabled\":" + !"false".equals(i.get("enable"))
          + ",\"ephemeral\":" + !"false".equals(i.get("ephemeral"))
          + ",\"clusterName\":" + quote(cluster) + ",\"serviceName\":" + quote(serviceName)
          + ",\"metadata\":" + i.getOrDefault("metadata", "{}") + "}");
    }
    return "{\"name\":" + quote(serviceName) + ",\"groupName\":" + quote(serviceName.split("@@")[0])
        + ",\"clusters\":" + quote(p.getOrDefault("clusters", "")) + ",\"cacheMillis\":1000,\"hosts\":" + hosts
        + ",\"lastRefTime\":" + System.currentTimeMillis() + ",\"checksum\":\"\"}";
  }

  /** The names of the services of a group that have live instances. */
  private synchronized String serviceNames(final Map<String, String> p) {
    String prefix = p.getOrDefault("namespaceId", "public") + " " + p.getOrDefault("groupName", "DEFAULT_GROUP") + "@@";
    List<String> names = new ArrayList<>();
    for (String key : services.keySet()) {
      if (key.startsWith(prefix) && !live(key).isEmpty()) names.add(quote(key.substring(prefix.length())));
    }
    return "{\"count\":" + names.size() + ",\"doms\":[" + String.join(",", names) + "]}";
  }

  private static Map<String, String> params(final String encoded) {
    Map<String, String> params = new HashMap<>();
    if (encoded == null || encoded.isEmpty()) return params;
    for (String pair : encoded.split("&")) {
      int eq = pair.indexOf('=');
      if (eq < 0) continue;
      params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
          URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return params;
  }

  private static String md5(final String content) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
      return String.format("%032x", new BigInteger(1, digest));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String quote(final String text) {
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private static void reply(final HttpExchange exchange, final int status, final String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
