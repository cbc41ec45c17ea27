/*
 * Serves the Identity Broker properties as a single GET endpoint under /acs/properties. The
 * handler hands the service call to the executor inherited from AbstractBaseResource and flattens
 * the future-of-a-future it yields with thenCompose. It then writes a 200 response whose entity is
 * the properties object, in the vendor media type the endpoint declares. Unlike the FIPS modules
 * endpoint, thenAccept is chained after the flattening, so the write runs on whichever thread
 * completes the flattened future.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.IdentityBrokerPropertiesServiceImpl;
import com.vmware.vidm.accesscontrol.VIDBPropertiesMedia;
import com.vmware.vidm.common.vertx.Response;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

/**
 * No role is required; anyone may read these properties.
 */
@Path("/acs/properties")
@Component
@Nonnull
@PermitAll
@Tags({@Tag(name = "administration",
        description = "Identity Broker API management endpoints"),
        @Tag(name = "Properties",
                description = "Endpoints for Identity Broker properties")})
public class IdentityBrokerPropertiesResource extends AbstractBaseResource {

    // The handler's only collaborator, typed as the concrete implementation class rather than an
    // interface; final, so it is set once by the constructor and shared by all requests.
    private final IdentityBrokerPropertiesServiceImpl identityBrokerPropertiesServiceImpl;

    // As a single-constructor Spring component, Spring passes the service bean in here, so nothing
    // can reach the handler before the field is set.
    public IdentityBrokerPropertiesResource(IdentityBrokerPropertiesServiceImpl identityBrokerPropertiesServiceImpl) {
        this.identityBrokerPropertiesServiceImpl = identityBrokerPropertiesServiceImpl;
    }

    // Returns the Identity Broker version and deployment type, as described in the API response.
    @GET
    @Produces("application/vnd.vmware.horizon.manager.vidb.properties+json")
    @Operation(summary = "Get Identity Broker properties")
    @ApiResponse(
            responseCode = "200",
            description = "Return information about the Identity Broker version and deployment type.",
            content = @Content(
                    mediaType = "application/vnd.vmware.horizon.manager.vidb.properties+json",
                    schema = @Schema(implementation = VIDBPropertiesMedia.class)))
    public CompletableFuture<Void> getVIDBProperties(
            @Parameter(hidden = true) final RoutingContext routingContext) {

        // Same pattern as the FIPS modules endpoint. The returned future completes when the
        // service future completes and the response is written, or fails if the service
        // future fails.
        return CompletableFuture.supplyAsync(() -> identityBrokerPropertiesServiceImpl.getIdentityBrokerProperties(),
                        executor)
                .thenCompose(future -> future)
                .thenAccept(properties -> Response.ok()
                        .type("application/vnd.vmware.horizon.manager.vidb.properties+json")
                        .entity(properties)
                        .end(routingContext));
    }
}
