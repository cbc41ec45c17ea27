/*
 * Exposes liveness and readiness GETs. Both answer with status 200 and the plain-text body "true"
 * once the shared executor runs their task. Neither endpoint checks any dependency, so the answer
 * reflects only that the service can accept the request and schedule work. Host-header validation
 * is disabled for this class.
 */
package com.vmware.vidm.token.resource;

import static java.util.concurrent.CompletableFuture.runAsync;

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
import jakarta.ws.rs.core.MediaType;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Resource class to provide simple GET endpoint for GET health.
 */
@Path("/token/health")
@Component("healthResourceToken")
@PermitAll
@Tag(name = "health", description = "Service health endpoints")
@HostHeaderValidationDisabled
public class HealthResource extends AbstractBaseResource {

    private static final Logger log = LoggerFactory.getLogger(HealthResource.class);

    /**
     * Simple API implementation to get health check.
     * Currently always responds with true.
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(summary = "Basic health endpoint",
            description = "Health endpoint for token service, used by load balancer. " +
                    "Always returns true when service is up.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Indicates that Service is up and responding to API calls",
                    content = @Content(schema = @Schema(implementation = Boolean.class))),
            @ApiResponse(responseCode = "503", description = "Indicates that Service is unavailable")})
    public CompletableFuture<Void> getAllOk(
            @Parameter(hidden = true) RoutingContext routingContext) {
        // Because the reply is written from a task on the shared executor rather than inline, a
        // saturated or stalled executor delays this reply as well, and the probe reflects that
        // pool.
        return runAsync(() -> {
            log.debug("Getting the health check.");
            Response.ok().data(Boolean.TRUE.toString()).end(routingContext);
        }, executor);
    }

    /**
     * Served under /token/health/ready. RootResource builds its readiness link by looking up this
     * method by name, so renaming getServiceReady breaks that link.
     */
    @GET
    @Path("/ready")
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(summary = "Readiness endpoint",
            description = "Indicates whether the service is ready to accept traffic or not. " +
                    "Used by container orchestration services to prevent traffic to service before " +
                    "it is initialized.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Indicates that the service is ready to accept traffic",
                    content = @Content(schema = @Schema(implementation = Boolean.class))),
            @ApiResponse(responseCode = "503",
                    description = "Indicates that Service is not ready to accept traffic")})
    public CompletableFuture<Void> getServiceReady(
            @Parameter(hidden = true) RoutingContext routingContext) {
        // The body is the same as for liveness; readiness is signalled simply by the endpoint
        // answering.
        return runAsync(() -> {
            log.debug("Getting the readiness check.");
            Response.ok().data(Boolean.TRUE.toString()).end(routingContext);
        }, executor);
    }
}
