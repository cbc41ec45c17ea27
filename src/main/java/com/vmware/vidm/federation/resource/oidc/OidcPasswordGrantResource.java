/*
 * Exposes an internal endpoint, marked with the service-token annotation, that performs an OIDC
 * password-grant login for a tenant and answers with claims or a status. The request media is
 * mapped to a service request and authenticated. On success, a response with SUCCESS status and
 * the returned claims is ended on the routing context, with each stage running on the inherited
 * executor. A failure anywhere in the chain is cleansed and translated to a status. A translated
 * failure is still written as an ok response whose body carries the status and message. An
 * untranslated one goes to the generic failure response, with constraint violations mapped to bad
 * request.
 */
package com.vmware.vidm.federation.resource.oidc;

import com.vmware.vidm.auth.common.utils.ResponseTimeMonitored;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.federation.TenantValidationService;
import com.vmware.vidm.federation.authenticator.oidc.OidcAuthenticationException;
import com.vmware.vidm.federation.authenticator.oidc.OidcPasswordGrantIdpDownException;
import com.vmware.vidm.federation.authenticator.oidc.OidcPasswordGrantInvalidCredentialsException;
import com.vmware.vidm.federation.authenticator.oidc.OidcPasswordGrantInvalidIdpConfigException;
import com.vmware.vidm.federation.authenticator.oidc.OidcPasswordGrantService;
import com.vmware.vidm.federation.internal.AbstractInternalClaimsResponse;
import com.vmware.vidm.federation.internal.OidcPasswordGrantRequestMedia;
import com.vmware.vidm.federation.internal.OidcPasswordGrantResponseMedia;
import com.vmware.vidm.federation.mapper.mapstruct.OidcPasswordGrantMapper;
import com.vmware.vidm.federation.resource.AbstractBaseResource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.ConstraintViolationException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ServiceToken
@Component
@Path("/federation/internal/oidc/auth")
@Tag(name = "oidcPasswordGrant", description = "The resource for oidc password grant")
public class OidcPasswordGrantResource extends AbstractBaseResource {

    @Autowired
    protected TenantValidationService tenantValidationService;

    @Autowired
    protected OidcPasswordGrantService oidcPasswordGrantService;

    @Autowired
    protected OidcPasswordGrantMapper oidcPasswordGrantMapper;

    @POST
    @Consumes("application/vnd.vmware.vidm.federation.oidcpasswordgrant.request+json")
    @Produces("application/vnd.vmware.vidm.federation.oidcpasswordgrant.response+json")
    @Operation(summary = "Endpoint to password grant")
    @RequestBody(required = true, content = @Content(schema = @Schema(implementation = OidcPasswordGrantRequestMedia.class)))
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OIDC Password grant login successful",
                    content = @Content(schema = @Schema(implementation = OidcPasswordGrantResponseMedia.class))),
            @ApiResponse(responseCode = "400", description = "OIDC Password grant login failure",
                    content = @Content(schema = @Schema(implementation = OidcPasswordGrantResponseMedia.class)))})
    @ResponseTimeMonitored(apiUseCase = "login")
    @Trace(useCase = "login")
    public CompletableFuture<Void>  login(@Parameter(hidden = true) RoutingContext routingContext,
                                                                          @Parameter(hidden = true) @TenantId String tenantId,
                                                                          OidcPasswordGrantRequestMedia requestMedia) {
        // Mapping runs inside supplyAsync, so an exception thrown by the mapper fails the future
        // and reaches processException instead of escaping the method.
        return CompletableFuture
                .supplyAsync(() -> oidcPasswordGrantMapper.fromMedia(requestMedia), executor)
                .thenComposeAsync(request -> oidcPasswordGrantService.authenticate(tenantId, request), executor)
                .thenAcceptAsync(claims -> Response.ok()
                        .type("application/vnd.vmware.vidm.federation.oidcpasswordgrant.response+json")
                        .entity(new OidcPasswordGrantResponseMedia(AbstractInternalClaimsResponse.Status.SUCCESS)
                                .withClaims(claims))
                        .end(routingContext), executor)
                .exceptionally(ex -> processException(ex, routingContext));
    }

    /**
     * Translates the given exception into the corresponding status to be set
     * in {@link OidcPasswordGrantResponseMedia}.
     *
     * @param cause throwable to be mapped
     * @return {@link Optional} of the status converted from the exception passed; empty if the
     * exception is not mapped, in which case it is reported as a failure response
     */
    protected Optional<AbstractInternalClaimsResponse.Status> translateException(Throwable cause) {
        // Checks run in order and the first match wins; for example, an
        // OidcPasswordGrantIdpDownException yields PROCESSING_FAILURE, while an unrelated
        // IllegalStateException leaves the result empty.
        Optional<AbstractInternalClaimsResponse.Status> status = Optional.empty();
        if(cause instanceof OidcPasswordGrantInvalidCredentialsException)
            status = Optional.of(AbstractInternalClaimsResponse.Status.FAILURE);
        else if(cause instanceof OidcPasswordGrantIdpDownException ||
                cause instanceof OidcAuthenticationException)
            status = Optional.of(AbstractInternalClaimsResponse.Status.PROCESSING_FAILURE);
        else if(cause instanceof OidcPasswordGrantInvalidIdpConfigException)
            status = Optional.of(AbstractInternalClaimsResponse.Status.CONFIG_ERROR);
        return status;
    }

    /**
     * Handles each failure from the login chain by ending the routing context itself; it returns
     * null only because exceptionally needs a Void value to complete the future.
     */
    private Void processException(Throwable throwable, final RoutingContext routingContext) {
        // The cleansed throwable, not the raw one from the chain, is used for both translation and
        // the failure message.
        final Throwable cleansed = ExceptionUtils.cleanse(throwable);
        Optional<AbstractInternalClaimsResponse.Status> translatedStatus = translateException(cleansed);
        // A translated status still goes out through Response.ok(), so the caller reads the
        // outcome from the body's status and failure message, not from the HTTP code.
        if(translatedStatus.isPresent()) {
            Response.ok()
                    .type("application/vnd.vmware.vidm.federation.oidcpasswordgrant.response+json")
                    .entity(new OidcPasswordGrantResponseMedia(translatedStatus.get())
                            .withFailureMessage(cleansed.getMessage()))
                    .end(routingContext);
        } else {
            // Untranslated exceptions take the generic failure path, where a
            // ConstraintViolationException is mapped to 400 Bad Request.
            Response.failure(routingContext)
                    .withMapping(ConstraintViolationException.class, jakarta.ws.rs.core.Response.Status.BAD_REQUEST)
                    .fail(cleansed);
        }
        return null;
    }
}
