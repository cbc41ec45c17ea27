/*
 * Exposes a POST endpoint that reports whether a submitted token string is valid, answering with a
 * body that holds a boolean. The work runs as three asynchronous stages on the executor: parse the
 * token, ask the validator for a verdict, then write the response. A missing, blank or unparsable
 * token becomes a false result rather than an error. Exceptions outside the handled cases skip the
 * remaining stages and reach the failure responder.
 */
package com.vmware.vidm.token.resource;

import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.auth.token.AuthTokenException;
import com.vmware.vidm.common.auth.token.AuthTokenValidator;
import com.vmware.vidm.common.auth.token.fingerprint.AuthRequestContext;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.token.TokenMedia;
import com.vmware.vidm.token.TokenValidationMedia;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Resource to expose validator resource
 *
 */
@Component
@Path("/token/validator")
@PermitAll
@Tag(name = "validator", description = "The resource that performs validation of token.")
public class TokenValidatorResource extends AbstractBaseResource {

    /**
     * Spring injects this validator; each request hands it the parsed token and composes on the
     * verdict it returns asynchronously.
     */
    @Autowired
    private AuthTokenValidator authTokenValidator;

    /**
     * An invalid or unparsable token still gets a 200 response with false in the body; only
     * unhandled exceptions produce a failure response.
     */
    @POST
    @Consumes("application/vnd.vmware.vidm.token.token+json")
    @Produces("application/vnd.vmware.vidm.token.validator+json")
    @Operation(summary = "Token validation." ,
            description = "Given a token, checks if token is valid.")
    @io.swagger.v3.oas.annotations.parameters.RequestBody(
            required = true,
            content = @Content(
                    schema = @Schema(implementation = TokenMedia.class)))
    @ApiResponse(responseCode = "200",
            description = "Successful",
            content = @Content(schema = @Schema(implementation = TokenValidationMedia.class)))
    public CompletableFuture<Void> validateToken(@Parameter(hidden = true) RoutingContext routingContext,
                                                 @Parameter(hidden = true) @TenantId String tenantId,
                                                 TokenMedia token) {
        // Signature and revocation are checked; the fingerprint belongs to the token's holder, not
        // to the service asking here, so it is not evaluated. A token that can't be parsed is not valid.
        return CompletableFuture.supplyAsync(() -> {
            // A null result here tells the next stage to answer false without calling the
            // validator.
            if (token == null || StringUtils.isBlank(token.getToken())) {
                return null;
            }
            try {
                return new AuthToken(token.getToken());
            } catch (AuthTokenException | IllegalArgumentException | IndexOutOfBoundsException e) {
                // Only these three exception types are turned into an invalid result; any other
                // exception thrown while parsing propagates to the exceptionally handler.
                return null;
            }
        }, executor).thenComposeAsync(authToken -> {
            if (authToken == null) {
                return CompletableFuture.completedFuture(Boolean.FALSE);
            }
            // The request context carries the caller's User-Agent header and remote host; when the
            // remote address is null, the host is passed as null.
            AuthRequestContext authRequestContext = new AuthRequestContext(
                    routingContext.request().getHeader("User-Agent"),
                    routingContext.request().remoteAddress() == null ? null : routingContext.request().remoteAddress().host());
            authRequestContext.setSkipTokenFingerprintValidation(true);
            // The response stage maps this verdict with Boolean.TRUE.equals, so a null result is
            // reported as false.
            return authTokenValidator.isValid(authToken, authRequestContext);
        }, executor).thenAcceptAsync(valid -> Response.ok()
                .type(TokenValidationMedia.MEDIA_TYPE)
                .entity(new TokenValidationMedia(Boolean.TRUE.equals(valid)))
                .end(routingContext), executor)
                .exceptionally(Response.failure(routingContext)::fail);
    }
}
