/*
 * Serves the crypto service's liveness and readiness endpoints at /crypto/health and
 * /crypto/health/ready, open to all callers and exempt from host header validation. Both handlers
 * write their plain-text response on the inherited business-operations executor. Each returns a
 * future that completes once end() has been called on the routing context. Liveness answers with
 * "true" unconditionally. Readiness consults an injected supplier and answers either 200 with
 * "true" or 503 with no body.
 */
package com.vmware.vidm.crypto.resource;

import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.HostHeaderValidationDisabled;
import com.vmware.vidm.crypto.Paths;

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
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Path(Paths.HEALTH)
@Component("healthResourceCrypto")
@PermitAll
@Tag(name = Paths.TAG_HEALTH, description = "Service health endpoints")
@HostHeaderValidationDisabled
public class HealthResource extends AbstractBaseResource {

    private static final Logger log = LoggerFactory.getLogger(HealthResource.class);

    /**
     * This supplier is qualified as isCryptoServiceReady and is read once per readiness request.
     */
    @Autowired
    @Qualifier("isCryptoServiceReady")
    private Supplier<Boolean> isServiceReady;

    @GET
    @Produces(TEXT_PLAIN)
    @Operation(summary = "Basic health endpoint",
            description = "Health endpoint for crypto service, used by load balancer." +
                    " Always returns true when service is up.")
    @ApiResponse(responseCode = "200", description = "Indicates that Service is up",
            content = @Content(schema = @Schema(implementation = Boolean.class)))
    public CompletableFuture<Void> getAllOk(@Parameter(hidden = true) RoutingContext routingContext) {
        log.debug("Getting the health check.");
        // The response is written from an executor thread rather than the request thread. The
        // returned future completes after end() runs.
        return CompletableFuture.runAsync(
                () -> Response.ok().data(Boolean.TRUE.toString()).end(routingContext),
                executor
        );
    }

    @GET
    @Path(Paths.READY)
    @Produces(TEXT_PLAIN)
    @Operation(summary = "Readiness endpoint",
            description = "Indicates whether the service is ready to accept traffic or not." +
                    " Used by container orchestration services to prevent traffic to service before it is initialized.")
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Indicates that the service is ready to accept traffic",
                    content = @Content(schema = @Schema(implementation = Boolean.class))),
            @ApiResponse(responseCode = "503", description = "Indicates that Service is not ready to accept traffic")
    })
    public CompletableFuture<Void> getServiceReady(@Parameter(hidden = true) RoutingContext routingContext) {
        log.debug("Getting the readiness check.");
        // The supplier is read on the calling thread before dispatch, so the answer reflects
        // readiness when the request arrived rather than when the task runs.
        Boolean isReady = isServiceReady.get();
        return CompletableFuture.runAsync(
                () -> {
                    // Boolean.TRUE.equals treats a null from the supplier as not ready. This gives
                    // 503 instead of a NullPointerException from unboxing.
                    if (Boolean.TRUE.equals(isReady)) {
                        Response.ok().data(Boolean.TRUE.toString()).end(routingContext);
                    } else {
                        // The 503 response is ended with no data, unlike the ready branch, which
                        // sends "true".
                        Response.create().status(jakarta.ws.rs.core.Response.Status.SERVICE_UNAVAILABLE)
                                .end(routingContext);
                    }
                },
                executor
        );
    }

}
