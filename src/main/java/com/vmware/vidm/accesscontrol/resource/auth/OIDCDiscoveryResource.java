/*
 * Builds and returns the tenant's OpenID Connect discovery JSON on each GET. Inside an async task
 * on the inherited executor, a tenant URI normalizer is derived from the request. It turns each
 * fixed path from Paths into a tenant URL, and the issuer is derived from the same normalizer. The
 * finished media is written as a 200 JSON response, and a failure in building or writing goes to
 * the shared failure response instead.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.AccessControlUriHelper;
import com.vmware.vidm.accesscontrol.Paths;
import com.vmware.vidm.accesscontrol.TenantUriNormalizer;
import com.vmware.vidm.accesscontrol.UrlBuilder;
import com.vmware.vidm.accesscontrol.auth.OIDCDiscoveryMedia;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The OpenID Connect discovery document of the tenant: issuer and the acs endpoints, as URLs of the tenant.
 */
@Component
@PermitAll
@Path(Paths.OIDC_DISCOVERY_ENDPOINT)
@Tag(name = "oidc", description = "OpenID Connect endpoints. For more information, check the specification: "
        + "https://openid.net/specs/openid-connect-core-1_0.html.")
public class OIDCDiscoveryResource extends AbstractBaseResource {

    /**
     * Supplies the per-request normalizer; nothing from it is kept in this class between requests.
     */
    @Autowired
    private AccessControlUriHelper uriHelper;

    /**
     * Gets the same normalizer as the endpoint URLs, so the issuer is derived from the same
     * request.
     */
    @Autowired
    private UrlBuilder urlBuilder;

    @GET
    @Produces("application/json")
    @Operation(summary = "The OpenID Connect discovery document")
    @ApiResponse(responseCode = "200", description = "The discovery document.",
            content = @Content(schema = @Schema(implementation = OIDCDiscoveryMedia.class)))
    public CompletableFuture<Void> getConfiguration(@Parameter(hidden = true) final RoutingContext routingContext) {
        // The build runs off the calling thread, and thenAccept writes only after the media is
        // complete. The exceptionally handler catches a throw from either stage.
        return CompletableFuture.supplyAsync(() -> {
            // Derived from this request's context, so requests for different tenants each get
            // their own URLs.
            final TenantUriNormalizer normalizer = uriHelper.aTenantUriNormalizer(routingContext);
            // tokens are signed with the tenant's RSA key (see /acs/jwks)
            return new OIDCDiscoveryMedia(urlBuilder.getTokenIssuer(normalizer),
                    normalizer.normalize(Paths.AUTHORIZE_ENDPOINT),
                    normalizer.normalize(Paths.TOKEN_ENDPOINT),
                    normalizer.normalize(Paths.JWKS_ENDPOINT),
                    List.of("RS256"))
                    .withUserInfoEndpoint(normalizer.normalize(Paths.USER_INFO_ENDPOINT))
                    .withEndSessionEndpoint(normalizer.normalize(Paths.END_SESSION_ENDPOINT))
                    .withRevocationEndpoint(normalizer.normalize(Paths.REVOKE_ENDPOINT));
        }, executor)
                .thenAccept(media -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/json")
                        .entity(media)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)::fail);
    }
}
