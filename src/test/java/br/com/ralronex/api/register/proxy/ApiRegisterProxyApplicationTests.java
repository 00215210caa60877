/*
 * Integration tests that start the whole proxy on a random port together with its Eureka registry,
 * register small HTTP backends through the registry's REST endpoint, and then call the proxy to
 * see which backend answers. Each backend replies with its own name, so a response body identifies
 * the instance that was reached. Routes are rebuilt some time after registry events, so most tests
 * poll through awaitResponse instead of asserting once. A static legacy route points at a backend
 * started while the class initializes, and that backend is stopped after all tests.
 */
package br.com.ralronex.api.register.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.ralronex.api.register.proxy.ribbon.LoadBalanceHttpClientRibbonCommandFactory;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.eureka.registry.PeerAwareInstanceRegistry;
import com.netflix.loadbalancer.Server;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.netflix.zuul.filters.RouteLocator;
import org.springframework.cloud.netflix.zuul.filters.route.RibbonCommandFactory;
import org.springframework.cloud.netflix.zuul.web.ZuulHandlerMapping;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "zuul.routes.legacy.path=/legacy/**")
public class ApiRegisterProxyApplicationTests {
	/**
	 * Created during class initialization, before Spring builds the context, so its port can be
	 * written into the legacy route's url; all tests share it.
	 */
	private static final HttpServer STATIC_BACKEND = backend("static");

	static {
		// The static route's backend must be known before the context reads the settings.
		System.setProperty("zuul.routes.legacy.url", "http://127.0.0.1:" + STATIC_BACKEND.getAddress().getPort());
	}

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private PeerAwareInstanceRegistry registry;

	@Autowired
	private RibbonCommandFactory<?> ribbonCommandFactory;

	@Autowired
	private RouteLocator routeLocator;

	@Autowired
	private ZuulHandlerMapping zuulHandlerMapping;

	/**
	 * Runs once after every test has finished, because the static backend lives as long as the
	 * class.
	 */
	@AfterClass
	public static void stopStaticBackend() {
		STATIC_BACKEND.stop(0);
	}

	@Test
	public void dashboardAnswers() {
		assertEquals(HttpStatus.OK, rest.getForEntity("/", String.class).getStatusCode());
	}

	@Test
	public void registeredInstanceIsRoutedUntilItCancels() throws InterruptedException {
		HttpServer orders = backend("orders-1");
		try {
			// The first wait proves that the registration has reached routing; after the cancel,
			// the route is gone and the proxy answers 404.
			register("ORDERS", "orders-1", orders);
			awaitResponse("/orders/hello", response -> "orders-1".equals(response.getBody()));
			rest.delete("/eureka/apps/ORDERS/orders-1");
			awaitResponse("/orders/hello", response -> response.getStatusCode() == HttpStatus.NOT_FOUND);
		} finally {
			orders.stop(0);
		}
	}

	@Test
	public void requestsAreSharedBetweenInstances() throws InterruptedException {
		HttpServer first = backend("payments-1");
		HttpServer second = backend("payments-2");
		try {
			register("PAYMENTS", "payments-1", first);
			register("PAYMENTS", "payments-2", second);
			Set<String> reached = new HashSet<>();
			// The predicate collects bodies across polls, so it succeeds only after both instances
			// have answered at least once, whatever the order or the number of calls.
			awaitResponse("/payments/hello", response -> {
				reached.add(response.getBody());
				return reached.contains("payments-1") && reached.contains("payments-2");
			});
			// A cancelled instance gets no more requests, even before the routes are rebuilt.
			rest.delete("/eureka/apps/PAYMENTS/payments-2");
			// Four immediate requests with no polling; any one of them that reaches the cancelled
			// instance fails the test.
			for (int i = 0; i < 4; i++) {
				assertEquals("payments-1", rest.getForObject("/payments/hello", String.class));
			}
		} finally {
			first.stop(0);
			second.stop(0);
		}
	}

	@Test
	public void routesStayWhileTheyAreRebuilt() throws InterruptedException {
		HttpServer stock = backend("stock-1");
		try {
			register("STOCK", "stock-1", stock);
			awaitResponse("/stock/hello", response -> "stock-1".equals(response.getBody()));
			// Marking the mapping dirty rebuilds the routes, as each registry event does.
			Thread rebuilds = new Thread(() -> {
				for (int i = 0; i < 20; i++) {
					zuulHandlerMapping.setDirty(true);
				}
			});
			rebuilds.start();
			// The main thread checks the route on every pass while the other thread marks the
			// mapping dirty 20 times, so a rebuild that briefly dropped routes would show up as a
			// null match.
			while (rebuilds.isAlive()) {
				assertNotNull(routeLocator.getMatchingRoute("/stock/hello"));
			}
		} finally {
			stock.stop(0);
		}
	}

	@Test
	public void staticRouteIsKeptUntilARegisteredAppTakesItsPath() throws InterruptedException {
		HttpServer legacy = backend("legacy-1");
		try {
			awaitResponse("/legacy/hello", response -> "static".equals(response.getBody()));
			register("LEGACY", "legacy-1", legacy);
			awaitResponse("/legacy/hello", response -> "legacy-1".equals(response.getBody()));
		} finally {
			legacy.stop(0);
		}
	}

	@Test
	public void serversAreFoundByAppNameIgnoringCase() {
		InstanceInfo instance = InstanceInfo.Builder.newBuilder().setAppName("INVENTORY").setInstanceId("inventory-1")
				.setHostName("127.0.0.1").setIPAddr("127.0.0.1").setPort(9999).build();
		// Goes straight into the registry with false, meaning the call is not a replication from a
		// peer; no backend is started because this test only looks up servers.
		registry.register(instance, false);
		// The cast depends on the configured factory being this class; any other bean would throw
		// ClassCastException here.
		LoadBalanceHttpClientRibbonCommandFactory factory = (LoadBalanceHttpClientRibbonCommandFactory) ribbonCommandFactory;
		// The lower-case name finds the app registered as INVENTORY, and an unknown name gives an
		// empty list rather than null.
		List<Server> servers = factory.getServers("inventory");
		assertEquals(1, servers.size());
		assertEquals(9999, servers.get(0).getPort());
		assertTrue(factory.getServers("unknown").isEmpty());
	}

	private void register(String app, String instanceId, HttpServer backend) {
		// Eureka's JSON instance form: the port is given as a "$" value with "@enabled", and
		// status UP is set along with a data-center entry.
		String body = "{\"instance\":{\"instanceId\":\"" + instanceId + "\",\"app\":\"" + app
				+ "\",\"hostName\":\"127.0.0.1\",\"ipAddr\":\"127.0.0.1\",\"status\":\"UP\",\"port\":{\"$\":"
				+ backend.getAddress().getPort() + ",\"@enabled\":\"true\"},\"dataCenterInfo\":{\"@class\":"
				+ "\"com.netflix.appinfo.InstanceInfo$DefaultDataCenterInfo\",\"name\":\"MyOwn\"}}}";
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		ResponseEntity<String> response = rest.postForEntity("/eureka/apps/" + app, new HttpEntity<>(body, headers), String.class);
		// Eureka answers a successful registration with 204 No Content; any other status fails the
		// calling test at this point.
		assertEquals(HttpStatus.NO_CONTENT, response.getStatusCode());
	}

	/**
	 * Routes are rebuilt about a second after each registry event, so the proxy is polled for a bounded time.
	 */
	private void awaitResponse(String path, Predicate<ResponseEntity<String>> expected) throws InterruptedException {
		// With 15 s and 200 ms sleeps this allows about 75 retries; once the deadline passes, the
		// assertion fails and shows the last response.
		long deadline = System.currentTimeMillis() + 15000;
		ResponseEntity<String> response = rest.getForEntity(path, String.class);
		while (!expected.test(response)) {
			assertTrue("No expected answer on " + path + ", last: " + response, System.currentTimeMillis() < deadline);
			Thread.sleep(200);
			response = rest.getForEntity(path, String.class);
		}
	}

	/**
	 * A backend on a free loopback port that answers every request with its name.
	 */
	private static HttpServer backend(String name) {
		try {
			// Port 0 lets the system choose a free port, and backlog 0 selects the system default.
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				byte[] body = name.getBytes(StandardCharsets.UTF_8);
				// The length is known in advance, so it is sent as a fixed Content-Length; closing
				// the body stream ends the exchange.
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			server.start();
			return server;
		} catch (IOException e) {
			// Wrapped as unchecked because the method also runs from a static field initializer,
			// where a checked exception cannot be thrown.
			throw new IllegalStateException(e);
		}
	}
}
