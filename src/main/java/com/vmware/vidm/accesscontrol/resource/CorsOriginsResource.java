/*
 * Returns the set of allowed CORS origins to admin callers as CorsOriginsMedia. The handler asks
 * CorsOriginsService for the origin set, converts it to media with CorsOriginsMapper, and writes
 * it as application/cors+json. An InvalidCorsOriginsException raised in the chain becomes a 500.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.CorsOriginsMedia;
import com.vmware.vidm.accesscontrol.CorsOriginsService;
import com.vmware.vidm.accesscontrol.exceptions.InvalidCorsOriginsException;
import com.vmware.vidm.accesscontrol.mapper.CorsOriginsMapper;
import com.vmware.vidm.common.vertx.annotations.TenantId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * RolesAllowed restricts the endpoint to admins, and SecurityRequirement records the same
 * requirement in the API description.
 */
@Component
@Path("/acs/broker/cors-origins")
@Tags({
        @Tag(name = "administrationInternal", description = "Identity Broker API management endpoints"),
        @Tag(name = "corsOrigins", description = "Endpoint for fetching the allowed CORS origins")
})
@RolesAllowed("admin")
@SecurityRequirement(name = "admin")
public class CorsOriginsResource extends AbstractBaseResource {

    private static final Logger logger = LoggerFactory.getLogger(CorsOriginsResource.class);

    // Package-private, field-injected collaborators. The service supplies the origins, and the
    // mapper converts the set into media.
    @Autowired
    CorsOriginsService corsOriginsService;

    @Autowired
    CorsOriginsMapper mapper;

    @GET
    @Produces("application/cors+json")
    @Operation(
            security = @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "admin"),
            summary = "Get all allowed CORS origins",
            description = "Get all allowed CORS origins"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Allowed CORS origins is successfully returned.",
                    content = @Content(mediaType = "application/cors+json", schema = @Schema(implementation = CorsOriginsMedia.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error.")
    })

    public CompletableFuture<Void> getCorsOrigins(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId) {

        // The service call runs on the request-handling thread, not on the executor. Unlike the
        // other handlers, this one does not use runAsync.
        CompletableFuture<Set<String>> corsOrigins = corsOriginsService.getAllowedCORSDomains();
        // thenApply and thenAccept are not async here, so the mapping and the reply run on
        // whichever thread completes the service future.
        return corsOrigins.thenApply(corsResponse -> {
            CorsOriginsMedia corsMedia = mapper.toMedia(corsResponse);
            logger.info("CORS media object created successfully");
            // The full origin list appears only at debug level. The info line above records only
            // that the media object was built.
            logger.debug("CORS origins retrieved successfully: {}", corsMedia.getCorsOrigins());
            return corsMedia;
        }).thenAccept(cors -> com.vmware.vidm.common.vertx.Response.ok()
                .type("application/cors+json")
                .entity(cors)
                .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(InvalidCorsOriginsException.class, Response.Status.INTERNAL_SERVER_ERROR)::fail);
    }
}
