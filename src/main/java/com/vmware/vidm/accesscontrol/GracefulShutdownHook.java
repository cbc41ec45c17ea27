/*
 * Shuts Vert.x down in two steps when the Spring context closes. It first waits up to 10 seconds
 * for close() to complete. If that wait fails for any reason, including a timeout or an
 * interruption, it calls close() again without waiting.
 */
package com.vmware.vidm.accesscontrol;

import io.vertx.core.Vertx;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;

/**
 * Ensures the ACS Vertx instance is closed when the application context closes.
 */
@Component
public class GracefulShutdownHook implements ApplicationListener<ContextClosedEvent> {

	private static final Logger log = LoggerFactory.getLogger(GracefulShutdownHook.class);
	private final Vertx vertx;

	@Autowired
	public GracefulShutdownHook(final Vertx vertx) {

		this.vertx = vertx;
	}

	@Override
	public void onApplicationEvent(ContextClosedEvent event) {
		log.info("ACS: Gracefully shutting down Vertx vertical");
		try {
			// get blocks the context-closing thread; a timeout, an interruption or a failed close
			// all land in the catch below.
			vertx.close().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
			log.info("ACS: Vertx vertical closed successfully");
		} catch (Exception e) {
			log.warn("ACS: Vertx shutdown timeout or error, proceeding with forceful shutdown", e);
			// The second close is not awaited, and any error from it is only logged, so context
			// shutdown carries on.
			try {
				vertx.close();
			} catch (Exception ex) {
				log.error("ACS: Error during forceful Vertx shutdown", ex);
			}
		}
	}
}
