/*
 * Takes the user's POSTed acceptance of a fallback authentication prompt and continues the login
 * identified by the posted context id. The id is passed with the tenant id and the request context
 * to the login event service. The service's login response goes to the shared response handler,
 * which renders a page or redirects. Errors anywhere in the chain go to the inherited
 * handleResourceException.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.auth.common.utils.ResponseTimeMonitored;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;
import com.vmware.vidm.federation.validations.RelayStateConstraint;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * CSRF checks are off for this form post, while token validation stays on.
 */
@Component
@CsrfProtectionDisabled
@TokenValidationEnabled
@Path("/federation/auth/login/fallback-auth-prompt")
@Tag(name = "login", description = "Login endpoints")
@Validated
public class FallbackAuthenticationResource extends AbstractLoginResource {

    /**
     * Name of the form field carrying the login context id, bound through FormParam on the method
     * below.
     */
    public static final String FORM_ATTRIBUTE_LOGIN_CONTEXT = "contextId";

    @POST
    @ResponseTimeMonitored(apiUseCase = "login")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Operation(summary = "Endpoint to POST user decision to continue with fallback authentication.")
    @Trace(useCase = "login")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "If user is prompted for more information or if user is displayed a "
                    + "message in case of errors"),
            @ApiResponse(responseCode = "302", description = "Login succeeds or fails, and redirects to a certain URL") })
    public CompletableFuture<Void> fallbackAuthenticationPromptAccepted(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @RelayStateConstraint @FormParam(FORM_ATTRIBUTE_LOGIN_CONTEXT) String contextId) {
        // supplyAsync only moves the work onto the executor, so building the request context and
        // calling the login service happen off the calling thread. The tenant id is passed to the
        // service exactly as received. The exceptionally stage returns handleResourceException's
        // result, which becomes the value of the returned future.
        return CompletableFuture.supplyAsync(() -> contextId, executor)
                .thenComposeAsync(loginContextId -> loginEventService.processFallbackAuthPrompt(
                        tenantId, requestContextHelper.getRequestContext(routingContext), loginContextId), executor)
                .thenComposeAsync((loginResponse) -> loginResponseHandler.handle(routingContext, loginResponse), executor)
                .exceptionally((ex) -> handleResourceException(ex, routingContext));
    }
}
