/*
 * Exposes two probe endpoints under /acs/health that any caller may reach. The liveness endpoint
 * writes the text true with status 200 whenever its task runs. The readiness endpoint reads an
 * injected supplier and writes true with 200 when the supplier returns TRUE, or an empty 503
 * otherwise. Both write the response from a task on the inherited executor and return that task's
 * future.
 */
package com.vmware.vidm.accesscontrol.resource;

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
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Path("/acs/health")
@Component
@PermitAll
@Tag(name = "health",
        description = "Identity Broker API health endpoints")
@HostHeaderValidationDisabled
public class HealthResource extends AbstractBaseResource {
    private static final Logger log = LoggerFactory.getLogger(HealthResource.class);

    /**
     * The qualifier selects the Supplier bean named isServiceReady, and it is queried afresh on
     * every readiness request, so readiness can change while the service runs.
     */
    @Autowired
    @Qualifier("isServiceReady")
    private Supplier<Boolean> isServiceReady;

    /**
     * Returns true, for health endpoint.
     * @return CompletableFuture
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(description = "Health endpoint for access control service, used by load balancer. Always returns true when service is up.")
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Indicates that Service is up and responding to API calls",
                    content = @Content(
                            mediaType = MediaType.TEXT_PLAIN,
                            schema = @Schema(implementation = Boolean.class)
                    )
            ),
            @ApiResponse(
                    responseCode = "503",
                    description = "Indicates that Service is unavailable"
            )
    })
    public CompletableFuture<Void> getAllOk(
            @Parameter(hidden = true) RoutingContext routingContext) {
        log.debug("Getting the health check.");
        // No check is made in the body; reaching this task is itself the signal, and the 200
        // response carries the string true.
        return CompletableFuture.runAsync(() -> {
            Response.ok()
                    .data(Boolean.TRUE.toString())
                    .end(routingContext);
        }, executor);
    }

    /**
     * Returns true/false, indicating whether the service is ready to accept traffic.
     * @return CompletableFuture
     */
    @GET
    @Path("/ready")
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(description = "Indicates whether the service is ready to accept traffic or not. Used by container orchestration services to prevent traffic to service before it is initialized.")
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Indicates that the Service is ready to accept traffic",
                    content = @Content(
                            mediaType = MediaType.TEXT_PLAIN,
                            schema = @Schema(implementation = Boolean.class)
                    )
            ),
            @ApiResponse(
                    responseCode = "503",
                    description = "Indicates that Service is not ready to accept traffic")
    })
    public CompletableFuture<Void> getServiceReady(
            @Parameter(hidden = true) RoutingContext routingContext) {

        log.debug("Getting the readiness check.");
        // Read on the calling thread before the task is scheduled, so the answer reflects the
        // state when the request arrived.
        Boolean isReady = isServiceReady.get();
        return CompletableFuture.runAsync(() -> {
            // Boolean.TRUE.equals treats a null result from the supplier the same as false, so
            // that case answers 503 instead of throwing.
            if (Boolean.TRUE.equals(isReady)) {
                Response.ok()
                        .data(Boolean.TRUE.toString())
                        .end(routingContext);
            } else {
                // Not ready yields status 503 with no body, which orchestration probes read as a
                // failure.
                Response.create()
                        .status(jakarta.ws.rs.core.Response.Status.SERVICE_UNAVAILABLE)
                        .end(routingContext);
            }
        }, executor);
    }

}
