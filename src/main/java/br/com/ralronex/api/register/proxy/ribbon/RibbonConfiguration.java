/*
 * Defines the RibbonCommandFactory that Zuul uses as the registry-backed factory, passing it the
 * available fallback providers and the Eureka registry.
 */
package br.com.ralronex.api.register.proxy.ribbon;

import com.netflix.eureka.registry.PeerAwareInstanceRegistry;

import java.util.Collections;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.cloud.netflix.zuul.filters.route.FallbackProvider;
import org.springframework.cloud.netflix.zuul.filters.route.RibbonCommandFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RibbonConfiguration {
	/**
	 * With no FallbackProvider beans, the field keeps its empty set, so commands are built with no
	 * fallback.
	 */
	@Autowired(required=false)
	private Set<FallbackProvider> zuulFallbackProviders = Collections.emptySet();
	@Autowired
	private PeerAwareInstanceRegistry registry;
	
	@Bean
	public RibbonCommandFactory<?> ribbonCommandFactory(SpringClientFactory clientFactory,ZuulProperties zuulProperties) {               
         return new LoadBalanceHttpClientRibbonCommandFactory(clientFactory, zuulProperties,zuulFallbackProviders,registry);
    }
}
