/*
 * Creates Zuul's Ribbon HTTP commands, with the server list taken straight from the embedded
 * Eureka registry. create() looks up the fallback provider, client and load balancer for the
 * service id, replaces the balancer's servers with getServers(), attaches the balancer to the
 * client and wraps them in an HttpClientRibbonCommand. The fields are kept here because create()
 * needs the client factory and properties passed to the parent.
 */
package br.com.ralronex.api.register.proxy.ribbon;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.shared.Application;
import com.netflix.discovery.shared.Applications;
import com.netflix.eureka.registry.PeerAwareInstanceRegistry;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.extern.apachecommons.CommonsLog;

import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.netflix.ribbon.apache.RibbonLoadBalancingHttpClient;
import org.springframework.cloud.netflix.ribbon.support.RibbonCommandContext;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.cloud.netflix.zuul.filters.route.FallbackProvider;
import org.springframework.cloud.netflix.zuul.filters.route.apache.HttpClientRibbonCommand;
import org.springframework.cloud.netflix.zuul.filters.route.apache.HttpClientRibbonCommandFactory;

@CommonsLog
public class LoadBalanceHttpClientRibbonCommandFactory  extends HttpClientRibbonCommandFactory {
	private final SpringClientFactory clientFactory;
	private final ZuulProperties zuulProperties;
	private final PeerAwareInstanceRegistry registry;
	public LoadBalanceHttpClientRibbonCommandFactory(SpringClientFactory clientFactory, ZuulProperties zuulProperties,
			Set<FallbackProvider> fallbackProviders,PeerAwareInstanceRegistry registry) {
		super(clientFactory, zuulProperties,fallbackProviders);
		this.clientFactory = clientFactory;
		this.zuulProperties = zuulProperties;
		this.registry = registry;
	}

	@Override
	public HttpClientRibbonCommand create(RibbonCommandContext context) {
		FallbackProvider zuulFallbackProvider = getFallbackProvider(context.getServiceId());
		final String serviceId = context.getServiceId();
		final RibbonLoadBalancingHttpClient client = this.clientFactory.getClient(serviceId, RibbonLoadBalancingHttpClient.class);
		// The cast below requires a BaseLoadBalancer; any other ILoadBalancer type throws
		// ClassCastException.
		ILoadBalancer loadBalancer = this.clientFactory.getLoadBalancer(serviceId);
		// Runs for every command, so the balancer holds the instances registered now: new ones join
		// and cancelled ones leave.
		((BaseLoadBalancer) loadBalancer).setServersList(getServers(serviceId));
		client.setLoadBalancer(loadBalancer);
		return new HttpClientRibbonCommand(serviceId, client, context, this.zuulProperties, zuulFallbackProvider);
	}

	/**
	 * Returns an empty list when no application matches, leaving the balancer with no servers.
	 */
	public List<Server> getServers(String serviceId){
		log.info("Load servers for " + serviceId);
		ArrayList<Server> servers = new ArrayList<>();
		Applications applications = registry.getApplications();
		List<Application> registered = applications.getRegisteredApplications();
		for (Application app : registered) {
			// The match ignores case, so the lowercased route id "user-service" finds the registry
			// name "USER-SERVICE".
			if(app.getName().equalsIgnoreCase(serviceId)) {
				List<InstanceInfo> instances = app.getInstances();
				for (InstanceInfo instanceInfo : instances) {
					// Every instance is added whatever its status; false selects the instance's
					// non-secure port.
					servers.add(new DiscoveryEnabledServer(instanceInfo, false));
				}
			}
		}
		return servers;
	}


}
