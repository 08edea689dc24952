/*
 * Checks the Nacos discovery side against two extra registrations made before each test: other-svc
 * on port 9, which only has to exist in the registry, and a second instance of this application on
 * a loopback HTTP server that records whatever reaches it. Registration is asynchronous, so
 * assertions on listings first wait through await. The broadcast test also shifts the static local
 * address list and adds a third instance of this application, and removes that instance again at
 * the end.
 */
package bee.service.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bee.cloud.core.db.RequestParam;
import bee.cloud.service.base.work.AppServices;
import bee.cloud.service.base.work.Service;
import bee.tool.Tool;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.DigestUtils;

/** Against a second service and a peer instance of this one that listens on loopback. */
class DiscoveryJobsTest extends StandInTest {
  private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
  /**
   * Written by the peer server's thread while the test thread reads it.
   */
  private static final List<String> RECEIVED = new CopyOnWriteArrayList<>();
  private static int peerPort;

  @Autowired private NacosClient client;
  @Autowired private NacosService service;
  @Autowired private AutowireCapableBeanFactory factory;

  @BeforeAll
  static void startPeer() throws Exception {
    // Port 0 picks a free port, and backlog 0 leaves the system default.
    HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    peer.createContext("/", exchange -> {
      // Records one line per request: method, URI, the broadcast header (null if absent) and body,
      // e.g. POST /api/echo <sign> {"a":1}.
      RECEIVED.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
          + exchange.getRequestHeaders().getFirst("broadcast") + " "
          + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // Length -1 sends the 200 without a body.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    peer.start();
    peerPort = peer.getAddress().getPort();
  }

  @BeforeEach
  void registerOthers() throws Exception {
    // Registering again before each test overwrites the same ip:port entry, so repeats do not add
    // instances.
    client.getNamingService().registerInstance("other-svc", LOOPBACK, 9);
    client.getNamingService().registerInstance(client.getApplicationName(), LOOPBACK, peerPort);
  }

  private static List<Integer> ports(final List<ServiceInstance> instances) {
    return instances.stream().map(ServiceInstance::getPort).collect(Collectors.toList());
  }

  @Test
  void listsOtherServicesAndTheInstancesOfEach() throws Exception {
    // The service list includes other services but not this application's own name.
    await(() -> client.getService().contains("other-svc"));
    assertFalse(client.getService().contains(client.getApplicationName()));
    assertEquals(List.of(9), ports(client.getService("other-svc")));
    // This application's instances must include both this process and the peer.
    await(() -> ports(client.getServiceInstances()).containsAll(List.of(SERVER_PORT, peerPort)));
  }

  @Test
  void keepsTheInstanceTableMatchingOnHostAndPort() {
    client.addInstance(instance("svc", 1));
    client.addInstance(instance("svc", 2));
    // A fresh Instance removes the stored one because Lombok's @Data makes equality cover
    // serviceId, host and port.
    client.removeInstance(instance("svc", 1));
    assertEquals(Set.of(instance("svc", 2)), client.getInstances().get("svc"));
    // Only this application's own name counts as self.
    assertTrue(client.isSelf(client.getApplicationName()));
    assertFalse(client.isSelf("svc"));
  }

  private static AppServices.Instance instance(final String serviceId, final int port) {
    AppServices.Instance instance = new AppServices.Instance();
    instance.setServiceId(serviceId);
    instance.setHost(LOOPBACK);
    instance.setPort(port);
    return instance;
  }

  @Test
  void offlineTakesThisInstanceOutOfNacosAndOnlineBringsItBack() throws Exception {
    await(() -> ports(client.getServiceInstances()).contains(SERVER_PORT));
    service.offline();
    // Offline must take this process out of the listing the client sees.
    await(() -> !ports(client.getServiceInstances()).contains(SERVER_PORT));
    // A new service, which finds no instance of its own up, registers nothing and does not throw.
    factory.createBean(NacosService.class).online();
    // Bringing this process back has to list its port again.
    service.online();
    await(() -> ports(client.getServiceInstances()).contains(SERVER_PORT));
  }

  @Test
  void givesOtherServicesHostsAndThisServicesInstancesWithTheCurrentOne() throws Exception {
    // getHosts lists other services' hosts such as port 9, never this process's own port.
    await(() -> service.getHosts().stream().anyMatch(host -> host.getPort() == 9));
    assertTrue(service.getHosts().stream().noneMatch(host -> host.getPort() == SERVER_PORT));
    await(() -> service.getInstance().stream().map(Service.Host::getPort).collect(Collectors.toList())
        .containsAll(List.of(SERVER_PORT, peerPort)));
    // Exactly the instance on this process's port is flagged current.
    for (Service.Host host : service.getInstance()) assertEquals(host.getPort() == SERVER_PORT, host.isCurrent());
    assertFalse(service.getNaming().getAllInstances(client.getApplicationName()).isEmpty());
  }

  @Test
  void broadcastRelaysToTheOtherInstancesOnceAndNotAgain(final CapturedOutput output) throws Exception {
    await(() -> ports(client.getService(client.getApplicationName())).containsAll(List.of(SERVER_PORT, peerPort)));
    // This process as a peer at 127.0.0.1, a prefix of a local address 127.0.0.10.
    ReflectionTestUtils.setField(NacosService.class, "localIP", Tool.getLocalIP() + "," + LOOPBACK + "0");
    // A second entry for this process's port, under loopback instead of the machine address, so
    // the port now appears twice.
    client.getNamingService().registerInstance(client.getApplicationName(), LOOPBACK, SERVER_PORT);
    await(() -> Collections.frequency(ports(client.getService(client.getApplicationName())), SERVER_PORT) == 2);
    int from = output.getOut().length();
    service.broadcast(request(Map.of()));
    // The broadcast header carries the hex MD5 of the application name.
    String sign = DigestUtils.md5DigestAsHex(client.getApplicationName().getBytes(StandardCharsets.UTF_8));
    // The relay turns method post into POST, puts a slash before the URI and sends the JSON body.
    assertEquals(List.of("POST /api/echo " + sign + " {\"a\":1}"), RECEIVED);
    assertEquals(2, output.getOut().substring(from).split("result:", -1).length - 1);
    // A request already carrying the broadcast header is not relayed again, so the peer still
    // holds one request.
    service.broadcast(request(Map.of("broadcast", sign)));
    assertEquals(1, RECEIVED.size());
    // Removes the extra loopback entry so later tests see this port once.
    client.getNamingService().deregisterInstance(client.getApplicationName(), LOOPBACK, SERVER_PORT);
    await(() -> Collections.frequency(ports(client.getService(client.getApplicationName())), SERVER_PORT) == 1);
  }

  private static RequestParam request(final Map<String, String> headers) throws Exception {
    return new RequestParam(new RequestParam.Header("post", "api/echo", headers),
        new ObjectMapper().readTree("{\"a\":1}"));
  }
}
