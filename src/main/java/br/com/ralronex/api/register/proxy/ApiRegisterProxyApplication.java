/*
 * Starts one Spring Boot process that is both a Eureka registry server and a Zuul proxy, so the
 * routing classes can read the in-process registry directly.
 */
package br.com.ralronex.api.register.proxy;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;

/**
 * Main class.
 * 
 */
@SpringBootApplication
@EnableEurekaServer
@EnableZuulProxy 
public class ApiRegisterProxyApplication {

	public static void main(String[] args) {
		SpringApplication.run(ApiRegisterProxyApplication.class, args);
	}

}
