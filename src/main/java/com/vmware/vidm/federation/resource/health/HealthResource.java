/*
 * Serves two plain-text probe endpoints. Each handler passes its work to the inherited executor
 * with runAsync and returns that future, and the task writes the response through the routing
 * context. The liveness handler always answers with the text true. The readiness handler reads the
 * registration flag of the injected AcsMetadataRegistrar on every call and keeps no state of its
 * own, so its answer moves from 503 to 200 as soon as the registrar reports registration.
 */
package com.vmware.vidm.federation.resource.health;

import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.HostHeaderValidationDisabled;
import com.vmware.vidm.federation.AcsMetadataRegistrar;
import com.vmware.vidm.federation.resource.AbstractBaseResource;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The HealthResource will expose 2 endpoints:
 * - `/federation/health` will always return `true` if the service is up and
 * running. It doesn't check any internal state of the application.
 * - `/federation/health/ready` will return `true` if the ACS metadata has been
 * registered and the service is ready to receive traffic, otherwise it
 * responds with 503.
 */
@Path("/federation/health")
@Component("healthResourceFederation")
@PermitAll
@Tag(name = "health", description = "Identity Broker API health endpoints")
@HostHeaderValidationDisabled
public class HealthResource extends AbstractBaseResource {
    private static final Logger log = LoggerFactory.getLogger(HealthResource.class);

    /**
     * Spring field injection; only the readiness handler reads this bean.
     */
    @Autowired
    private AcsMetadataRegistrar acsMetadataRegistrar;

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(summary = "Basic health endpoint", description = "Health endpoint for federation service, used by load " +
            "balancer. Always returns true when service is up.")
    @ApiResponse(responseCode = "200", description = "Indicates that Service is up and responding to API calls",
            content = @Content(schema = @Schema(implementation = Boolean.class)))
    public CompletableFuture<Void> getAllOk(@Parameter(hidden = true) final RoutingContext routingContext) {
        log.debug("Getting the health check.");
        // The body is written inside the async task, so the returned future completes only after
        // the response has been ended. The text is "true", from Boolean.TRUE.toString().
        return CompletableFuture.runAsync(() ->
                Response.ok().data(Boolean.TRUE.toString()).end(routingContext), executor);
    }

    /**
     * Bound to the ready sub-path below the class path, so probes must call it separately from the
     * plain health endpoint.
     */
    @GET
    @Path("/ready")
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(summary = "Readiness endpoint", description = "Indicates whether the service is ready to accept traffic " +
            "or not. Used by container orchestration services to prevent traffic to service before it is initialized.")
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Indicates that the service is ready to accept traffic",
                    content = @Content(schema = @Schema(implementation = Boolean.class))),
            @ApiResponse(responseCode = "503",
                    description = "Indicates that Service is not ready to accept traffic")
    })
    public CompletableFuture<Void> getServiceReady(@Parameter(hidden = true) final RoutingContext routingContext) {
        log.debug("Getting the readiness check.");
        return CompletableFuture.runAsync(() -> {
            // Checked on each request with no caching, so readiness follows the registrar's
            // current answer.
            if (acsMetadataRegistrar.isMetadataRegistered()) {
                Response.ok().data(Boolean.TRUE.toString()).end(routingContext);
            } else {
                // The not-ready path sends a bare 503 status with no body, unlike the 200 path,
                // which carries the text true.
                Response.create()
                        .status(jakarta.ws.rs.core.Response.Status.SERVICE_UNAVAILABLE)
                        .end(routingContext);
            }

        }, executor);
    }
}
