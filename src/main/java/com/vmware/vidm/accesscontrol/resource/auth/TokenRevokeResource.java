/*
 * Revokes an OAuth token submitted as a url-encoded form. The tenant alias is resolved first.
 * Client credentials are then parsed from a Basic Authorization header on the executor, and the
 * tenant, token, hint and parsed client go to TokenService.revokeToken. A successful chain ends
 * with an empty 200 response. Any failure in header parsing or revocation is logged and handed to
 * the routing context instead.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.TenantAliasService;
import com.vmware.vidm.accesscontrol.TokenService;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidOAuth2AuthorizationException;
import com.vmware.vidm.accesscontrol.model.ClientAuthorization;
import com.vmware.vidm.accesscontrol.model.TokenHintType;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.validations.AllowedCharConstraint;
import com.vmware.vidm.common.validations.EnumConstraint;
import com.vmware.vidm.common.vertx.annotations.TenantId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.PermitAll;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Path("/acs/revoke")
@Tags({
    @Tag(name = "Authentication", description = "Identity Broker API endpoints used in authentication flows"),
    @Tag(name = "oauth2", description = "Endpoints defined by OAuth 2.0. For more information, check the specification: https://www.rfc-editor.org/rfc/rfc6749.")
})
@Trace(useCase = "oauth2_tokenRevoke")
@Validated
@PermitAll // TokenRevokeResource contains its own authorization mechanism
public class TokenRevokeResource extends AbstractBaseResource {

    private static final Logger log = LoggerFactory.getLogger(TokenRevokeResource.class);
    // This header must carry Basic client credentials; without it no revocation is attempted.
    private static final String AUTHORIZATION = "Authorization";

    @Autowired
    private TokenService tokenService;

    @Autowired
    private TenantAliasService tenantAliasService;

    // The token must be non-blank and at most 4096 characters from the allowed set, with the
    // character check tied to the named flag. The hint is optional, but when present it must match
    // a TokenHintType constant.
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Operation(summary = "OAuth 2.0 token revocation endpoint",
            description = "This endpoint is responsible for invalidating the actual token and," +
                    " if applicable, other tokens based on the same authorization grant and the authorization grant itself." +
                    " Note that the request payload must be in urlencoded form format (not JSON).",
            security = @SecurityRequirement(name = "basic_auth"),
            requestBody = @RequestBody(
                    content =  @Content(
                            mediaType = MediaType.APPLICATION_FORM_URLENCODED,
                            schema = @Schema(implementation = TokenRevokeFormData.class))
            )
    )
    @ApiResponses({
        @ApiResponse(
             responseCode = "200",
             description = "The token revocation was successful."
        ),
        @ApiResponse(
            responseCode = "400",
            description = "Client ID in authorization is not found or token issued to a different client."
        )
    })
    public CompletableFuture<Void> revoke(
            @Parameter(hidden=true) final RoutingContext routingContext,
            @Parameter(hidden=true) @TenantId String requestTenantId,
            @Schema(description = "The token that the client wants to get revoked",
                    requiredMode = Schema.RequiredMode.REQUIRED) @FormParam("token") @NotBlank(message = "invalid.token.length.or.allowed.chars")
                final @AllowedCharConstraint(
                    allowLargeSize = true,
                    max = 4096,
                    allowedCharPattern = "a-zA-Z0-9+/\\-_=.",
                    message = "invalid.token.length.or.allowed.chars",
                    flag = "inputValidationFeatureFlag"
                ) String token,
            @Schema(description = "A hint about the type of the token\n" +
                    "           submitted for revocation.  Clients MAY pass this parameter in\n" +
                    "           order to help the authorization server to optimize the token\n" +
                    "           lookup.") @FormParam("token_type_hint") @EnumConstraint(enumClass = TokenHintType.class, message = "token.revocation.invalid.token.hint") final String tokenHint)
    {
        // This runs synchronously before the async chain, so the lambdas below capture the
        // resolved tenant name rather than the alias from the request.
        String tenantId = tenantAliasService.fetchTenantName(requestTenantId);
        log.info("Revoke request , TenantID : {}", tenantId);
        // The stages run strictly in order. revokeToken starts only after the header parsed into a
        // ClientAuthorization, so a bad header skips revocation and goes straight to
        // exceptionally.
        return fetchClientAuthorization(routingContext)
                .thenComposeAsync(clientAuthorization -> tokenService.revokeToken(
                        tenantId, token, tokenHint, clientAuthorization), executor)
                .thenAccept((ignore) -> routingContext.response().setStatusCode(200).end())
                .exceptionally(e -> {
                    // routingContext.fail passes the error to the router's failure handling, which
                    // writes the response. Returning null then completes the returned future
                    // normally.
                    log.error("Failed during revoking token", e);
                    routingContext.fail(e);
                    return null;
                });
    }

    // The header check and parsing run on the executor, and any exception thrown inside the
    // supplier completes the returned future exceptionally.
    private CompletableFuture<ClientAuthorization> fetchClientAuthorization(RoutingContext context) {
        return CompletableFuture.supplyAsync(() -> {
            String authorizationHeader = context.request().getHeader(AUTHORIZATION);
            // The prefix check is case-sensitive and tests only the start. "basic abc" is rejected
            // here, while "Basicabc" passes on to OAuth2Util for parsing.
            if (StringUtils.isNotBlank(authorizationHeader) && authorizationHeader.startsWith("Basic")) {
                return OAuth2Util.getClientAuthorizationFromHeader(authorizationHeader);
            } else {
                log.warn("Invalid Authorization Header as it does not start with 'Basic'");
                // A missing, blank or non-Basic header ends up here, so revoke responds through
                // its exceptionally handler rather than revoking.
                throw InvalidOAuth2AuthorizationException.undeterminedAuthorization();
            }
        }, executor);
    }
}
