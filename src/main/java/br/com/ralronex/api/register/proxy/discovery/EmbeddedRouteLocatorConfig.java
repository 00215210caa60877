/*
 * Supplies the RouteLocator bean as an EmbeddedRouteLocator built from the servlet prefix, the
 * Zuul properties and the Eureka registry, all injected into fields.
 */
package br.com.ralronex.api.register.proxy.discovery;

import com.netflix.eureka.registry.PeerAwareInstanceRegistry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.cloud.netflix.zuul.filters.RouteLocator;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EmbeddedRouteLocatorConfig {
	@Autowired
	private ZuulProperties zuulProperties;

	@Autowired
	private ServerProperties server;

	@Autowired
	private PeerAwareInstanceRegistry registry;

	@Bean
	public RouteLocator routeLocator() {
		// The servlet prefix is the first constructor argument because it is the one the parent
		// locator expects.
		return new EmbeddedRouteLocator(server.getServlet().getServletPrefix(), zuulProperties,registry);
	}
}
