/*
 * Serves a tenant's JSON Web Key Set at GET /acs/jwks. JwksService loads the keys for the tenant
 * taken from the request, JwksMapper converts them to the media form, and the result is written
 * with the jwk-set content type. A missing key set maps to 404 and invalid key data to 500.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.JwksService;
import com.vmware.vidm.accesscontrol.auth.JwksMedia;
import com.vmware.vidm.accesscontrol.exceptions.InvalidJwksException;
import com.vmware.vidm.accesscontrol.exceptions.JwksNotFoundException;
import com.vmware.vidm.accesscontrol.mapper.JwksMapper;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.common.vertx.annotations.TenantId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Class to provide resource handling of jwks keys.
 */
@Component
@PermitAll
@Path("/acs/jwks")
@Tags({
        @Tag(name = "Authentication", description = "Identity Broker API endpoints used in authentication flows"),
        @Tag(name = "oidc", description = "OpenID Connect endpoints. For more information, check the specification: "
                + "https://openid.net/specs/openid-connect-core-1_0.html."),
})
public class JwksResource extends AbstractBaseResource {

    // Returns a future of the tenant's key set. Its failures are mapped to statuses in getJwkKeys.
    @Autowired
    private JwksService jwksService;
    // Converts the service's key-set response into the JwksMedia form sent to clients.
    @Autowired
    private JwksMapper mapper;

    // Unlike the expand endpoints, this handler writes the response with plain thenAccept. The
    // write therefore runs on whichever thread completes the service future rather than on the
    // executor.
    @GET
    @Produces("application/jwk-set+json")
    @Operation(summary = "The OpenID Connect JWKS endpoint",
            description = "This endpoint is responsible for fetching of the public certificate of a tenant"
                    + " in a JWK format.")
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Public certificate in JWK format successfully returned.",
                    content = @Content(mediaType = "application/jwk-set+json",
                            schema = @Schema(implementation = JwksMedia.class))),
            @ApiResponse(responseCode = "404",
                    description = "The JWKs were not found."),
    })
    public CompletableFuture<Void> getJwkKeys(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId
    ) {
        // Mapping happens before the write, so only the mapped media is sent. Exceptions from the
        // mapper or from the write also reach exceptionally, where only the two listed types have
        // explicit statuses.
        return jwksService.getJwks(tenantId)
                .thenApply(jwksResponse -> mapper.toMedia(jwksResponse))
                .thenAccept(jwks -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/jwk-set+json")
                        .entity(jwks)
                        .end(routingContext)
                )
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(JwksNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(InvalidJwksException.class, Response.Status.INTERNAL_SERVER_ERROR)
                        ::fail);
    }

}
