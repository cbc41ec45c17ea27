/*
 * Serves two plain-text probe endpoints, a basic health check at the resource root and a readiness
 * check at /ready. Each writes an ok response whose body is the text true, on the inherited
 * executor. Neither endpoint checks a dependency or any initialization state, so both report true
 * whenever the process can run the handler at all.
 */
package com.vmware.vidm.usergroup.resource;

import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.HostHeaderValidationDisabled;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/usergroup/health")
@Component("usgsHealthResourceService")
@PermitAll
@Tag(name = "health", description = "Identity Broker API health endpoints")
@HostHeaderValidationDisabled
public class HealthResource extends AbstractBaseResource {
	private static final Logger log = LoggerFactory.getLogger(HealthResource.class);

	@GET
	@Produces("text/plain")
	@Operation(
			summary = "Basic health endpoint",
			description = "Health endpoint for usergroup service, used by load balancer. Always returns true when service is up."
	)
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Indicates that Service is up and responding to API calls",
					content = @Content(schema = @Schema(implementation = Boolean.class))),
			@ApiResponse(responseCode = "503", description = "Indicates that Service is unavailable")
	})
	public CompletableFuture<Void> getAllOk(@Parameter(hidden = true) RoutingContext routingContext) {
		// The response is written inside runAsync, so the returned future completes only after the
		// body has been sent.
		return CompletableFuture.runAsync(() -> {
			log.debug("Getting the health check.");
			Response.ok()
					.data(Boolean.TRUE.toString())
					.end(routingContext);
		}, executor);
	}

	@GET
	@Path("/ready")
	@Produces("text/plain")
	@Operation(
			summary = "Readiness endpoint",
			description = "Indicates whether the service is ready to accept traffic or not. "
					+ "Used by container orchestration services to prevent traffic to service before it is initialized."
	)
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "Indicates that the service is ready to accept traffic",
					content = @Content(schema = @Schema(implementation = Boolean.class))),
			@ApiResponse(responseCode = "503", description = "Indicates that Service is not ready to accept traffic")
	})
	public CompletableFuture<Void> getServiceReady(@Parameter(hidden = true) RoutingContext routingContext) {
		// Readiness is answered exactly like basic health: nothing in this code waits for or
		// inspects the service's initialization before replying true.
		return CompletableFuture.runAsync(() -> {
			log.debug("Getting the readiness check.");
			Response.ok()
					.data(Boolean.TRUE.toString())
					.end(routingContext);
		}, executor);
	}

}
