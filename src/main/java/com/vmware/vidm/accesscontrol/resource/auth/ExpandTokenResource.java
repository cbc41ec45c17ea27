/*
 * Serves two GET endpoints under /acs that read a bearer token from the request and return its
 * expanded claims as JSON. Each handler passes the token, the request's tenant id, a tenant URI
 * normalizer and the requested output format to ExpandTokenService. Both handlers build the same
 * asynchronous chain: read the token, strip the "Bearer " prefix, delegate to the service, write
 * the response on the inherited executor, and map known exceptions to HTTP statuses. They differ
 * only in which service method they call and which claim schema the success response documents.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.AccessControlUriHelper;
import com.vmware.vidm.accesscontrol.ExpandTokenService;
import com.vmware.vidm.accesscontrol.enums.TokenFormat;
import com.vmware.vidm.accesscontrol.exceptions.InvalidTokenSignature;
import com.vmware.vidm.accesscontrol.exceptions.TokenClaimsDeserializationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidTokenException;
import com.vmware.vidm.accesscontrol.metrics.ResponseTimeMonitored;
import com.vmware.vidm.accesscontrol.model.validator.EnumValue;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.token.ExpandedJwt;
import com.vmware.vidm.accesscontrol.token.IDTokenClaims;
import com.vmware.vidm.accesscontrol.token.TokenClaims;
import com.vmware.vidm.common.resiliency.ratelimit.RateLimited;
import com.vmware.vidm.common.tracing.annotation.Trace;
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
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Class to provide resource for a token expand.
 */
@Profile("authz")
@Component
@Path("/acs")
@RateLimited(useCase = "authorize")
@Trace(useCase = "oauth2")
@Tags({
        // These two tags group both endpoints in the generated API description and do not affect
        // request handling.
        @Tag(name = "Authentication", description = "Identity Broker API endpoints used in authentication flows"),
        @Tag(name = "oauth2", description = "Endpoints defined by OAuth 2.0. For more information, check the specification: "
                + "https://www.rfc-editor.org/rfc/rfc6749."),
})
@PermitAll
@Validated
public class ExpandTokenResource extends AbstractBaseResource {

    // Performs the expansion for both handlers. Each call returns a future of the claims object,
    // and that object becomes the response entity as it is.
    private final ExpandTokenService expandTokenService;
    // Builds a tenant URI normalizer from each request's routing context, which is passed on to
    // the service.
    private final AccessControlUriHelper uriHelper;

    public ExpandTokenResource(ExpandTokenService expandTokenService,
                               AccessControlUriHelper uriHelper) {
        this.expandTokenService = expandTokenService;
        this.uriHelper = uriHelper;
    }

    // Handles GET /acs/expand-access-token. The format query parameter defaults to "raw" when
    // absent. It is checked against the TokenFormat values by @EnumValue and then converted with
    // TokenFormat.fromValue inside the chain. The returned future completes once the response has
    // been ended or the failure has been passed to the failure handler.
    @GET
    @Produces("application/json")
    @Path("/expand-access-token")
    @Operation(summary = "Expand Access Token",
            description = "Display the content of the given access token with expanded claims if the token is valid."
                    + "<br>If the token is invalid or expired, an error will be returned."
                    + "<br>Note: Enter the Access Token in Bearer format i.e. 'Bearer XXX' "
                    + "where XXX is the content of a Identity Broker "
                    + "access token using the Authorize Button.")
    @ApiResponses({
            // The 200 response documents one of two body shapes, TokenClaims or ExpandedJwt,
            // corresponding to the two format values described on the format parameter.
            @ApiResponse(responseCode = "200",
                    description = "The token expand returned successfully.",
                    content = @Content(schema = @Schema(oneOf = { TokenClaims.class, ExpandedJwt.class }))),
            @ApiResponse(responseCode = "400",
                    description = "The token is invalid or expired."),
    })
    @ResponseTimeMonitored
    public CompletableFuture<Void> expandAccessToken(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String requestTenantId,
            @Parameter(description = "Specifies the format for the returned expanded token.\n"
                    + "- `raw (default)` - Returns the data as a raw JSON object.\n"
                    + "- `jwt` - Returns the data as a signed JSON Web Token.\n", example = "raw",
                    schema = @Schema(implementation = TokenFormat.class, defaultValue = "raw"))
            @QueryParam("format")
            @DefaultValue("raw")
            @EnumValue(enumClass = TokenFormat.class, message = "invalid.token.format.type")
            final String format
    ) {
        // An absent token fails the chain with InvalidTokenException, which the mapping below
        // turns into 400. replace removes every occurrence of "Bearer " in the string, not only a
        // leading one, so "Bearer abc" reaches the service as "abc". The response is written
        // through thenAcceptAsync on the inherited executor rather than on the thread that
        // completed the service future. Invalid tokens and signatures map to 400, and claim
        // deserialization errors map to 500. Any other exception type has no mapping listed here.
        return getTokenFromRequest(routingContext)
                .thenApply((token) -> token.orElseThrow(InvalidTokenException::tokenInValid))
                .thenApply(token -> token.replace("Bearer ", ""))
                .thenCompose((token) -> expandTokenService.expandAccessToken(token,
                        requestTenantId,
                        uriHelper.aTenantUriNormalizer(routingContext),
                        TokenFormat.fromValue(format))
                )
                .thenAcceptAsync(accessTokenClaims ->
                        com.vmware.vidm.common.vertx.Response.ok()
                                .type("application/json;charset=UTF-8")
                                .entity(accessTokenClaims)
                                .end(routingContext), executor
                )
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(InvalidTokenException.class, Response.Status.BAD_REQUEST)
                        .withMapping(InvalidTokenSignature.class, Response.Status.BAD_REQUEST)
                        .withMapping(TokenClaimsDeserializationException.class,
                                Response.Status.INTERNAL_SERVER_ERROR)
                        ::fail);
    }

    // Handles GET /acs/expand-id-token with the same format default and validation as the
    // access-token endpoint. The bearer value read from the request is passed to expandIdToken,
    // and IDTokenClaims or ExpandedJwt is documented as the success body.
    @GET
    @Produces("application/json")
    @Path("/expand-id-token")
    @Operation(summary = "Expand ID Token",
            description = "Display the content of the given id token with expanded claims if the token is valid."
                    + "<br>If the token is invalid or expired, an error will be returned."
                    + "<br>Note: Enter the Access Token in Bearer format i.e. 'Bearer XXX' "
                    + "where XXX is the content of a Identity Broker "
                    + "access token using the Authorize Button.")
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "The token expand returned successfully.",
                    content = @Content(schema = @Schema(oneOf = { IDTokenClaims.class, ExpandedJwt.class }))),
            @ApiResponse(responseCode = "400",
                    description = "The token is invalid or expired."),
    })
    @ResponseTimeMonitored
    public CompletableFuture<Void> expandIdToken(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String requestTenantId,
            @Parameter(description = "Specifies the format for the returned expanded token.\n"
                    + "- `raw (default)` - Returns the data as a raw JSON object.\n"
                    + "- `jwt` - Returns the data as a signed JSON Web Token.\n", example = "raw",
                    schema = @Schema(implementation = TokenFormat.class, defaultValue = "raw"))
            @QueryParam("format")
            @DefaultValue("raw")
            @EnumValue(enumClass = TokenFormat.class, message = "invalid.token.format.type")
            final String format
    ) {
        // This chain is identical to the access-token handler except for the call to
        // expandIdToken. If an exception mapping changes in one handler, change it in the other
        // too, so both endpoints keep answering invalid tokens with 400 and deserialization
        // failures with 500.
        return getTokenFromRequest(routingContext)
                .thenApply((token) -> token.orElseThrow(InvalidTokenException::tokenInValid))
                .thenApply(token -> token.replace("Bearer ", ""))
                .thenCompose((token) -> expandTokenService.expandIdToken(token,
                        requestTenantId,
                        uriHelper.aTenantUriNormalizer(routingContext),
                        TokenFormat.fromValue(format))
                )
                .thenAcceptAsync(idTokenClaims ->
                        com.vmware.vidm.common.vertx.Response.ok()
                                .type("application/json;charset=UTF-8")
                                .entity(idTokenClaims)
                                .end(routingContext), executor
                )
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(InvalidTokenException.class, Response.Status.BAD_REQUEST)
                        .withMapping(InvalidTokenSignature.class, Response.Status.BAD_REQUEST)
                        .withMapping(TokenClaimsDeserializationException.class,
                                Response.Status.INTERNAL_SERVER_ERROR)
                        ::fail);
    }
}
