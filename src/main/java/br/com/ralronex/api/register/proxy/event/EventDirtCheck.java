/*
 * Reacts to Eureka instance registration and cancellation events by marking ZuulHandlerMapping
 * dirty after a delay. Other application events are ignored.
 */
package br.com.ralronex.api.register.proxy.event;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import lombok.SneakyThrows;
import lombok.extern.apachecommons.CommonsLog;

import org.springframework.cloud.netflix.eureka.server.event.EurekaInstanceCanceledEvent;
import org.springframework.cloud.netflix.eureka.server.event.EurekaInstanceRegisteredEvent;
import org.springframework.cloud.netflix.zuul.web.ZuulHandlerMapping;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
@CommonsLog
public class EventDirtCheck implements ApplicationListener<ApplicationEvent>,Callable<Void>{
	/**
	 * Delay in milliseconds that each task sleeps before marking the mapping dirty; three quick
	 * events give three separate marks about one second later.
	 */
	private static final int WAIT_REGISTER_UPDATE = 1000;
	private final ZuulHandlerMapping zuulHandlerMapping;
	/**
	 * A cached pool starts a new thread only when no idle one is free, so concurrent waits never
	 * queue behind each other.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public EventDirtCheck(ZuulHandlerMapping zuulHandlerMapping) {
		this.zuulHandlerMapping = zuulHandlerMapping;
	}

	@Override
	public void onApplicationEvent(ApplicationEvent event) {

		if(event instanceof EurekaInstanceRegisteredEvent || event instanceof EurekaInstanceCanceledEvent) {
			log.info("Receive Register event ->" + event);
			// Each matching event runs its own task on a pooled thread, keeping the event thread
			// free; a failure goes to the thread's uncaught exception handler.
			executor.execute(this::call);
		}		

	}


	@Override
	@SneakyThrows
	public Void call() {
		Thread.sleep(WAIT_REGISTER_UPDATE);
		log.info("Change to Dirt ZuulHandlerMapping");
		zuulHandlerMapping.setDirty(true);
		return null;
	}

	@PreDestroy
	public void shutdown() {
		// Stops accepting tasks at bean destruction; tasks already sleeping still run, and nothing
		// waits for them.
		executor.shutdown();
	}


}
