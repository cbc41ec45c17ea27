/*
 * Serves OpenID Connect UserInfo claims over both GET and POST, and the bean exists only under the
 * "authz" profile. Both handlers require the openid or user role and delegate to one shared chain.
 * That chain pulls the token from the request, generates claims through IDTokenService for the
 * tenant and a normalized tenant URI, and maps them to media with IDTokenClaimsMapper. The result
 * is written as a 200 JSON body. Failures go to a Response.failure handler that answers an
 * InvalidTokenException with 401.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.AccessControlUriHelper;
import com.vmware.vidm.accesscontrol.IDTokenService;
import com.vmware.vidm.accesscontrol.SkipReadOnly;
import com.vmware.vidm.accesscontrol.auth.token.IdTokenMedia;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidTokenException;
import com.vmware.vidm.accesscontrol.mapper.IDTokenClaimsMapper;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * UserInfoResource returns UserInfo Claims as specified at https://openid.net/specs/openid-connect-core-1_0.html
 *
 */
@Profile("authz")
@Component
@Path("/acs/userinfo")
@Tags({
    @Tag(name = "Authentication", description = "Identity Broker API endpoints used in authentication flows"),
    @Tag(name = "oidc", description = "OpenID Connect endpoints. For more information, check the specification: https://openid.net/specs/openid-connect-core-1_0.html.")
})
@Trace(useCase = "oidc")
public class UserInfoResource extends AbstractBaseResource {
    @Autowired
    private IDTokenService idTokenService;

    @Autowired
    private IDTokenClaimsMapper idTokenClaimsMapper;

    @Autowired
    AccessControlUriHelper uriHelper;

    // The GET variant differs from the POST variant only in its annotations: it carries
    // @TokenValidationEnabled and lacks @SkipReadOnly.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
        summary = "The OpenID Connect UserInfo endpoint",
        description = "This endpoint returns claims similar to a JWT. "
                    + "The ID or access token should be sent using the Authorization header. "
                    + " Supports both human user and API clients."
    )
    @ApiResponse(
        responseCode = "200",
        description = "An ID token was successfully returned.",
        content = @Content(
            mediaType = MediaType.APPLICATION_JSON,
            schema = @Schema(implementation = IdTokenMedia.class))
        )
    @TokenValidationEnabled
    @RolesAllowed({"openid", "user"})
    public CompletableFuture<Void> getUserInfo(@Parameter(hidden = true) RoutingContext routingContext,
                                               @Parameter(hidden = true) @TenantId final String tenantId) {
        return getIdTokenClaimsFromAuthToken(routingContext, tenantId);
    }

    // Gives the same result as GET, for clients that call UserInfo with POST.
    @POST
    @SkipReadOnly
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
        summary = "The OpenID Connect UserInfo endpoint",
        description = "This endpoint returns claims similar to a JWT. "
                    + "The ID or access token should be sent using the Authorization header. "
                    + " Supports both human user and API clients."
    )
    @ApiResponse(
        responseCode = "200",
        description = "An ID token was successfully returned.",
        content = @Content(
            mediaType = MediaType.APPLICATION_JSON,
            schema = @Schema(implementation = IdTokenMedia.class)
        )
    )
    @RolesAllowed({"openid", "user"})
    public CompletableFuture<Void> getUserInfoPost(@Parameter(hidden = true) RoutingContext routingContext,
                                                   @Parameter(hidden = true) @TenantId final String tenantId) {
        return getIdTokenClaimsFromAuthToken(routingContext, tenantId);
    }

    // Claim generation and mapping are moved onto the executor with the Async stage variants. The
    // final write runs on whichever thread completes the mapping.
    private CompletableFuture<Void> getIdTokenClaimsFromAuthToken(RoutingContext routingContext, final String tenantId) {
        // The token arrives as an Optional. An empty one is turned into InvalidTokenException
        // here, so a request without a usable token gets 401 instead of reaching the token
        // service.
        return getAccessTokenFromRequest(routingContext)
                .thenApply((authTokenOptional) -> authTokenOptional.orElseThrow(InvalidTokenException::tokenInValid))
                .thenComposeAsync((authToken) ->
                                idTokenService.generateIdTokenClaimsForUserInfoCall(tenantId, authToken, uriHelper.aTenantUriNormalizer
                                        (routingContext)),
                        executor
                )
                .thenApplyAsync((idTokenClaims -> idTokenClaimsMapper.toMedia(idTokenClaims)), executor)
                .thenAccept((idTokenClaims -> {
                    // Despite the lambda's name, the entity is the media object returned by
                    // idTokenClaimsMapper.toMedia, not the raw claims.
                    Response.ok()
                            .entity(idTokenClaims)
                            .type(MediaType.APPLICATION_JSON)
                            .end(routingContext);
                }))
                .exceptionally(Response.failure(routingContext)
                        .withMapping(InvalidTokenException.class, jakarta.ws.rs.core.Response.Status.UNAUTHORIZED)::fail);
    }
}
