package br.com.ralronex.api.register.proxy.discovery;

import com.netflix.discovery.shared.Application;
import com.netflix.discovery.shared.Applications;
import com.netflix.eureka.registry.PeerAwareInstanceRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.extern.apachecommons.CommonsLog;

import org.springframework.cloud.netflix.zuul.filters.RefreshableRouteLocator;
import org.springframework.cloud.netflix.zuul.filters.SimpleRouteLocator;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties.ZuulRoute;

@CommonsLog
public class EmbeddedRouteLocator extends SimpleRouteLocator implements RefreshableRouteLocator {
	private final PeerAwareInstanceRegistry registry;
	/**
	 * Rebuilt on every refresh; insertion order puts registry routes ahead of configured ones.
	 */
	private final Map<String, ZuulRoute> routesMap = new LinkedHashMap<>();
	/**
	 * Filled by the first refresh that finds it empty and never cleared afterwards; if the
	 * configuration yields no routes, it is re-read on each refresh.
	 */
	private final Map<String, ZuulRoute> routesMapStatic = new LinkedHashMap<>();
	public EmbeddedRouteLocator(String servletPath, ZuulProperties properties,PeerAwareInstanceRegistry registry) {
		super(servletPath, properties);
		this.registry = registry;
	}

	@Override
	protected synchronized Map<String, ZuulRoute> locateRoutes() {
		// Returns a copy of the map built by refresh(), so a rebuild never changes a map in use; it
		// stays empty until refresh() has run.
		log.info("LocateRoutes  to " + routesMap);
		return new LinkedHashMap<>(routesMap);
	}


	private List<String> getServices(){
		Applications applications = registry.getApplications();
		List<Application> registered = applications.getRegisteredApplications();
		List<String> services = new ArrayList<>();
		for (Application app : registered) {
			log.info("Added service for " + app.getName());
			services.add(app.getName().toLowerCase(Locale.getDefault()));
		}
		return services;
	}

	@Override
	public synchronized void refresh() {
		log.info("Refresh");
		routesMap.clear();
		if(routesMapStatic.isEmpty()) {
			routesMapStatic.putAll(super.locateRoutes());
		}else {
			log.warn("Already loaded static routes");
		}
		List<String> servicesLoad = getServices();
		for (String serviceId : servicesLoad) {
			String key = "/" + serviceId + "/**";
			routesMap.put(key,new ZuulRoute(key,serviceId));
		}
		log.info("Static Routes " + routesMapStatic);
		for (ZuulRoute route : routesMapStatic.values()) {
			if(!routesMap.containsKey(route.getPath())) {
				routesMap.put(route.getPath(),route);
			}else {
				log.warn("Route already exists");
			}
		}
		log.info("Routes result  to " + routesMap);
		// Makes the parent call locateRoutes() again, so the new map takes effect only after this
		// call.
		doRefresh();
	}
}
