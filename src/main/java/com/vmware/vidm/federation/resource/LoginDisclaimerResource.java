/*
 * Accepts the form post sent when a user agrees to a login disclaimer, then continues that login.
 * The request is first parsed by loginDisclaimerRenderer. Next, loginEventService processes the
 * acceptance for the login context named in the form. The resulting login response goes to
 * loginResponseHandler, which writes the reply to the RoutingContext, and any failure along the
 * chain is handed to handleResourceException.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.auth.common.utils.ResponseTimeMonitored;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.ui.LoginDisclaimerRenderer;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@CsrfProtectionDisabled
@TokenValidationEnabled
@Component
@Validated
@Path("/federation/auth/login/disclaimer")
@Tag(name = "disclaimer",
        description = "The resource to process login disclaimer acceptance when a disclaimer is displayed for login")
public class LoginDisclaimerResource extends AbstractLoginResource {
    /**
     * Name of the form field that carries the login context id, used by the FormParam binding
     * below.
     */
    public static final String PARAM_LOGIN_CONTEXT_ID = "contextId";

    /**
     * Injected by Spring. Only its parse method is called here.
     */
    @Autowired
    private LoginDisclaimerRenderer loginDisclaimerRenderer;

    /**
     * Only form-encoded bodies are accepted, and timing and tracing are recorded under the "login"
     * use case.
     */
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @ResponseTimeMonitored(apiUseCase = "login")
    @Operation(summary = "Endpoint to POST user acceptance of login disclaimer")
    @Trace(useCase = "login")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "If user is prompted for more information "
                    + "or if user is displayed a message in case of errors"),
            @ApiResponse(responseCode = "302", description = "Login succeeds or fails, and redirects to a certain URL")})
    public CompletableFuture<Void> loginDisclaimerAccepted(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @RelayStateConstraint @FormParam(PARAM_LOGIN_CONTEXT_ID) final String loginContextId) {

        // parse runs first on executor and its result is discarded, so the acceptance is processed
        // only after parsing completes without throwing. The tenant alias is resolved inside the
        // lambda, which means that lookup also runs on executor rather than on the calling thread.
        return CompletableFuture.supplyAsync(() -> loginDisclaimerRenderer.parse(routingContext), executor)
                .thenComposeAsync(__ -> loginEventService.processLoginDisclaimerAccept(getTenantIdByAlias(tenantId),
                        requestContextHelper.getRequestContext(routingContext), loginContextId), executor)
                .thenComposeAsync(loginResponse -> loginResponseHandler.handle(routingContext, loginResponse), executor)
                .exceptionally(ex -> handleResourceException(ex, routingContext));
    }
}
