/*
 * Finds this process's own Nacos instance by matching discovery hosts against the local IPs,
 * caches it, and re-registers it with the healthy and enabled flags set to move it online or
 * offline. Host lists come from NacosClient: instances of every other service, or of this
 * application with the current process flagged. broadcast forwards an incoming request to each
 * other instance of this application over HTTP, tagging it with a header so that receivers do not
 * forward it again.
 */
package bee.service.config;

import bee.cloud.core.db.RequestParam;
import bee.cloud.ri.http.Http;
import bee.cloud.ri.http.HttpClient;
import bee.cloud.ri.http.HttpClients;
import bee.tool.Tool;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.annotation.NacosInjected;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.stereotype.Service;

/**
 * Marks this application's Nacos instance online or offline and lists service hosts from the discovery
 * client.
 */
@Service
public class NacosService implements bee.cloud.service.base.work.Service {

  @Value("${spring.application.name}")
  private String applicationName;

  @Value("${server.port}")
  private int port;

  @Value("${nacos.host}")
  private String serverAddr;

  @Value("${nacos.namespace:public}")
  private String namespace;

  @Value("${nacos.group:DEFAULT_GROUP}")
  private String group;

  @NacosInjected private NamingService naming;

  @Autowired private NacosClient client;

  private Instance self;

  private static String URL_INSTANCE =
      "http://{nacos_address}/nacos/v1/ns/instance?serviceName={service_name}&ip={ip}&port={port}&ephemeral=false&namespaceId={namespace}";

  private static HttpClient httpClient = HttpClients.getHttpClient();

  private static String URL = "http://{ip}:{port}/{uri}";

  /**
   * Read once at class load; getOneInstance and getInstance call Tool.getLocalIP afresh.
   */
  private static String localIP = Tool.getLocalIP();

  public void register() {}

  /**
   * Does nothing when no matching instance is found; Nacos errors are logged, not thrown.
   */
  public void online() {
    try {
      Instance ins = getOneInstance();
      if (ins != null) {
        ins.setHealthy(true);
        ins.setEnabled(true);
        naming.registerInstance(applicationName, ins);
      }
    } catch (NacosException e) {
      Tool.Log.error(e);
    }
  }

  public void offline() {
    try {
      Instance ins = getOneInstance();
      if (ins == null) return;
      // Marks the cached instance down and registers it so, which Nacos no longer serves as up.
      ins.setHealthy(false);
      ins.setEnabled(false);
      naming.registerInstance(applicationName, ins);
    } catch (NacosException e) {
      Tool.Log.error(e);
    }
  }

  private Instance getOneInstance() throws NacosException {
    // Once an instance has been found it is reused by all later online and offline calls.
    if (self != null) return self;
    List<ServiceInstance> service = client.getServiceInstances();
    if (service != null && !service.isEmpty()) {
      String localIP = Tool.getLocalIP();
      // 存在多网卡，寻找注册地址和当前系统IP信息一致的
      ServiceInstance si = null;
      for (ServiceInstance ins : service) {
        // A registered host matches if it equals one of the comma-separated local IPs, which may
        // cover several network cards.
        if (isLocalIP(localIP, ins.getHost())) {
          si = ins;
          break;
        }
      }
      // Without a match nothing is cached, so the next call searches again.
      if (si == null) return null;
      Instance instance = new Instance();
      instance.setIp(si.getHost());
      instance.setPort(si.getPort());
      instance.setHealthy(true);
      instance.setEnabled(true);
      instance.setServiceName(si.getServiceId());
      // Each newly built instance gets a fresh id from Tool.getUUID.
      instance.setInstanceId(Tool.getUUID());
      self = instance;
      return instance;
    }
    return null;
  }

  public NamingService getNaming() {
    Properties properties = new Properties();
    properties.put("serverAddr", serverAddr);
    properties.put("namespace", namespace);
    try {
      // Replaces the injected naming service with a newly built one on success; on failure null is
      // returned and naming keeps its previous value.
      return naming = NacosFactory.createNamingService(properties);
    } catch (NacosException e) {
      return null;
    }
  }

  /**
   * One Host per instance of every other service, in service-name order, since client.getService
   * leaves this application out.
   */
  public List<Host> getHosts() {
    List<Host> hosts = new ArrayList<>();
    Set<String> service = client.getService();
    // Also covers the case with no discovery client, where client.getService returns null.
    if (service == null || service.isEmpty()) return hosts;
    for (String s : service) {
      List<ServiceInstance> ins = client.getService(s);
      for (ServiceInstance si : ins) {
        Host host = new Host();
        host.setIp(si.getHost());
        host.setPort(si.getPort());
        hosts.add(host);
      }
    }
    return hosts;
  }

  public List<Host> getInstance() {
    List<Host> hosts = new ArrayList<>();
    List<ServiceInstance> ins = client.getServiceInstances();
    for (ServiceInstance si : ins) {
      String ip = si.getHost();
      int port = si.getPort();
      Host host = new Host();
      host.setIp(ip);
      host.setPort(port);
      // The IP must equal one of the local IPs and the port server.port.
      host.setCurrent(isLocalIP(Tool.getLocalIP(), ip) && port == this.port);
      hosts.add(host);
    }
    return hosts;
  }

  public void broadcast(final RequestParam param) {
    // A request that already carries the broadcast header came from another instance; stopping
    // here keeps it from echoing between instances.
    if (param.header.has("broadcast")) return;
    List<ServiceInstance> ins = client.getService(applicationName);
    for (ServiceInstance si : ins) {
      // Skips this process itself: host one of the local IPs and same server port.
      if (isLocalIP(localIP, si.getHost()) && si.getPort() == port) continue;
      String url =
          URL.replace("{ip}", si.getHost())
              .replace("{port}", si.getPort() + "")
              .replace("{uri}", param.header.getUri());
      // The incoming method name is upper-cased to match the names of Http.Method.
      Http http = httpClient.createHttp(url, Http.Method.valueOf(param.header.getMethod().toUpperCase()));
      // The value is the MD5 of the application name; receivers check only that the header is
      // present.
      http.setHeader("broadcast", Tool.MD5.encode(applicationName));
      http.setJsonParams(param.getRootNode());
      // Calls run one after another and synchronously, and each response is only logged.
      Http.Response res = http.execute();
      Tool.Log.info("result:{}", res.toString());
    }
  }

  /** Whether ip equals one of the comma-separated local IPs, as Tool.getLocalIP gives them. */
  private static boolean isLocalIP(final String localIPs, final String ip) {
    // Splits on commas without trimming, so "A,B" matches "B" exactly but "A, B" does not.
    return Arrays.asList(localIPs.split(",")).contains(ip);
  }

  public String getApplicationName() {
    return applicationName;
  }

  public int getPort() {
    return port;
  }

  public String getServerAddr() {
    return serverAddr;
  }

  public String getNamespace() {
    return namespace;
  }

  public Instance getSelf() {
    return self;
  }
}
