/*
 * Serves GET logout requests. It first reads the optional browser token from the request, then
 * passes that token's id, the tenant and the query parameters to the logout service. It answers
 * with a 302 whose Location header is the redirect the service returns. An invalid token
 * signature, a logout error or an unknown client maps to 400, and any other failure gets the
 * default failure response. A blank id_token_hint is rejected by validation before the method body
 * runs, with the invalid id token key as the message.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.Paths;
import com.vmware.vidm.accesscontrol.exceptions.InvalidTokenSignature;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.OpenIdLogoutException;
import com.vmware.vidm.accesscontrol.logout.OpenIdLogoutService;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.PermitAll;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * The OpenID Connect end-session endpoint (RP-initiated logout): OpenIdLogoutService checks the id_token_hint and the
 * post_logout_redirect_uri against the client, revokes the tokens of the session and gives the redirect. Without a
 * redirect the service fails with OpenIdPostLogoutRedirectUrlException, which OpenIdLogoutResourceHandler turns into
 * a redirect to the federation logout.
 */
@Component
@Validated
@PermitAll
@CsrfProtectionDisabled
@TokenValidationEnabled
@Path(Paths.END_SESSION_ENDPOINT)
@Tag(name = "oidc", description = "OpenID Connect endpoints. For more information, check the specification: "
        + "https://openid.net/specs/openid-connect-core-1_0.html.")
public class OpenIdLogoutResource extends AbstractBaseResource {

    /**
     * Its logout call returns a future of the redirect URL, which becomes the Location header.
     */
    @Autowired
    private OpenIdLogoutService openIdLogoutService;

    /**
     * thenCompose keeps the order: the token lookup must complete before logout starts, because
     * the token id is one of its arguments. When no token is found, an empty Optional is passed on
     * rather than null. post_logout_redirect_uri and state are optional and are handed to the
     * service as bound, with no checks here.
     */
    @GET
    @Operation(summary = "The OpenID Connect end-session endpoint")
    @ApiResponses({
            // Only these two codes are documented. A failure that matches none of the three
            // mappings in the exceptionally handler gets whatever status the default failure
            // response sends.
            @ApiResponse(responseCode = "302", description = "Logged out; redirect to post_logout_redirect_uri or to the logout page"),
            @ApiResponse(responseCode = "400", description = "Invalid id_token_hint or post_logout_redirect_uri")
    })
    public CompletableFuture<Void> logout(@Parameter(hidden = true) final RoutingContext routingContext,
                                          @Parameter(hidden = true) @TenantId final String tenantId,
                                          @Parameter(description = "An ID token this server issued to the client", required = true)
                                          @QueryParam("id_token_hint") @NotBlank(message = OpenIdLogoutException.KEY_INVALID_ID_TOKEN)
                                          final String idTokenHint,
                                          @Parameter(description = "One of the client's registered post logout redirect URIs")
                                          @QueryParam("post_logout_redirect_uri") final String postLogoutRedirectUri,
                                          @Parameter(description = "Passed back to the post logout redirect URI")
                                          @QueryParam("state") final String state) {
        // the session is the browser's token (HZN cookie) that token validation put in the context
        return getAccessTokenFromRequest(routingContext)
                .thenCompose(token -> openIdLogoutService.logout(tenantId, idTokenHint, postLogoutRedirectUri, state,
                        token.map(AuthToken::getTokenId)))
                .thenAccept(redirect -> routingContext.response().setStatusCode(Response.Status.FOUND.getStatusCode())
                        .putHeader("Location", redirect).end())
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(InvalidTokenSignature.class, Response.Status.BAD_REQUEST)
                        .withMapping(OpenIdLogoutException.class, Response.Status.BAD_REQUEST)
                        .withMapping(OAuth2ClientNotFoundException.class, Response.Status.BAD_REQUEST)::fail);
    }
}
