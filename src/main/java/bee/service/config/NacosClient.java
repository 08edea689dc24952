/*
 * Wraps the discovery client and the Nacos config and naming managers, each of which Spring may
 * leave unset, to give this application's name, its own and other services' instances, a cached
 * ConfigService and a NamingService for the configured server and namespace. getConfigService logs
 * a warning and returns null when no config manager is present, and getService() returns null
 * without a discovery client. A separate in-memory map of service id to instances is filled and
 * trimmed only by callers of addInstance and removeInstance.
 */
package bee.service.config;

import bee.cloud.service.base.work.AppServices;
import bee.tool.Tool;

import com.alibaba.cloud.nacos.NacosConfigManager;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.stereotype.Component;

@Component
public class NacosClient implements AppServices {

  @Value("${spring.application.name}")
  private String applicationName;

  @Value("${nacos.host}")
  private String serverAddr;

  @Value("${nacos.namespace:public}")
  private String namespace;

  @Autowired(required = false)
  private NacosConfigManager configManager;

  @Autowired(required = false)
  private NacosServiceManager nacosServiceManager;

  @Autowired(required = false)
  private DiscoveryClient disClient;

  private ConfigService configService;

  /**
   * Keyed by service id in sorted order; each value is a HashSet, so repeated adds of one instance
   * depend on Instance equality.
   */
  private Map<String, Set<AppServices.Instance>> instances = new TreeMap<>();

  /**
   * Instances registered under this application's own name, as the discovery client reports them.
   */
  protected List<ServiceInstance> getServiceInstances() {
    return disClient.getInstances(applicationName);
  }

  /**
   * Builds fresh properties on each call from nacos.host and nacos.namespace, which defaults to
   * "public".
   */
  public NamingService getNamingService() {
    Properties properties = new Properties();
    properties.put("serverAddr", serverAddr);
    properties.put("namespace", namespace);
    return nacosServiceManager.getNamingService(properties);
  }

  /**
   * Sorted names of every service the discovery client knows, minus this application; for example
   * [b, self, a] gives {a, b}.
   */
  public Set<String> getService() {
    if (disClient == null) return null;
    List<String> services = disClient.getServices();
    Set<String> sets = new TreeSet<>();
    sets.addAll(services);
    sets.remove(applicationName);
    return sets;
  }

  public List<ServiceInstance> getService(String serviceId) {
    return disClient.getInstances(serviceId);
  }

  public ConfigService getConfigService() throws NacosException {
    if (configManager == null) {
      Tool.Log.warn("Nacos配置管理中心为空，获取不了配置文件！");
      return null;
    }
    // The first successful call caches the manager's service, so later calls return the same
    // instance.
    if (configService == null) configService = configManager.getConfigService();
    return configService;
  }

  public Map<String, Set<Instance>> getInstances() {
    return instances;
  }

  public void addInstance(Instance instance) {
    Set<Instance> set = instances.get(instance.getServiceId());
    // When Tool.noEmpty rejects the stored set, a new set replaces it in the map.
    if (Tool.noEmpty(set)) {
      set.add(instance);
    } else {
      set = new HashSet<>();
      set.add(instance);
      instances.put(instance.getServiceId(), set);
    }
  }

  public void removeInstance(Instance instance) {
    Set<Instance> set = instances.get(instance.getServiceId());
    if (Tool.noEmpty(set)) {
      // Matches on host and port only and removes the first hit; breaking right after the removal
      // keeps the loop from iterating further over the changed set.
      for (Instance ins : set) {
        if (instance.getHost().equals(ins.getHost()) && instance.getPort() == ins.getPort()) {
          set.remove(ins);
          break;
        }
      }
    }
  }

  public boolean isSelf(String serviceId) {
    // Exact, case-sensitive match against spring.application.name.
    return applicationName.equals(serviceId);
  }

  public String getApplicationName() {
    return applicationName;
  }

  public String getServerAddr() {
    return serverAddr;
  }

  public String getNamespace() {
    return namespace;
  }
}
