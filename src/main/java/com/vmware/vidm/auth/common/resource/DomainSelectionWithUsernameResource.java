/*
 * Accepts a username together with a chosen domain as a form-encoded POST to
 * DOMAIN_SELECTION_USER, the target of the combined username and domain form. It has the same rate
 * limiting, throttling, token validation, tracing, monitoring and disabled CSRF protection as the
 * domain-only endpoint. Validation requires a non-blank context id and username, passes a maximum
 * of 250 to the username constraint and 253 to the domain constraint, and reports failures with
 * message keys.
 */
package com.vmware.vidm.auth.common.resource;

import com.vmware.vidm.auth.common.UserInputProcessor;
import com.vmware.vidm.auth.common.utils.ResponseTimeMonitored;
import com.vmware.vidm.auth.common.validations.ContextIdConstraint;
import com.vmware.vidm.common.resiliency.ratelimit.RateLimited;
import com.vmware.vidm.common.resiliency.throttle.ConcurrencyThrottled;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.validations.DomainConstraint;
import com.vmware.vidm.common.validations.UserIdentifierConstraint;
import com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@CsrfProtectionDisabled
@TokenValidationEnabled
@RateLimited(useCase = "login")
@ConcurrencyThrottled(useCase = "login")
@Component
@Path(Paths.DOMAIN_SELECTION_USER)
@Tag(name = "login", description = "The resource for domain selection with username")
@Validated
public class DomainSelectionWithUsernameResource extends AbstractAuthCommonUIResource {

    @Autowired
    private UserInputProcessor userInputProcessor;

    /**
     * Only POST is handled here; a GET on this path falls to the inherited handler, which
     * redirects to "/".
     */
    @POST
    @ResponseTimeMonitored(apiUseCase = "login")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Operation(summary = "Endpoint to POST selected domain with known username as URL encoded form parameters")
    @Trace(useCase = "login")
    @ApiResponses({
            // For the OpenAPI description only; the status actually sent is decided by the
            // processor and the failure handler.
            @ApiResponse(responseCode = "200",
                    description = "If user is prompted for more information or " +
                            "if user is displayed a message in case of errors"),
            @ApiResponse(responseCode = "302",
                    description = "Login succeeds or fails, and redirects to a certain URL"),
            @ApiResponse(responseCode = "400",
                    description = "Request contains invalid information")
    })
    public CompletableFuture<Void> domainSelection(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @ContextIdConstraint
            @NotBlank(message = INVALID_LOGIN_PARAMETERS)
            @FormParam("contextId") String contextId,
            @UserIdentifierConstraint(max = 250,
                    message = "auth.login.invalid.api.username")
            @NotBlank(message = "auth.login.username.required")
            @FormParam("username") String userIdentifier,
            @DomainConstraint(max = 253, message = "auth.login.invalid.api.domain")
            @FormParam("selectedDomain") String domainName) {

        // Resolves the alias to a tenant name before processing, as the domain-only endpoint does.
        String tenantName = authCommonServiceProvider.getTenantNameForAlias(tenantId);
        // The processor receives both the identifier and the domain. The thenApply, exceptionally
        // and thenCompose chain routes a failed future to routingContext.fail through
        // handleException and returns a future that completes normally either way.
        return userInputProcessor.handleUserIdentifierDomainSelection(routingContext, tenantName,
                contextId, userIdentifier, domainName)
                .thenApply(CompletableFuture::completedFuture)
                .exceptionally(t -> handleException(t, routingContext))
                .thenCompose(Function.identity());
    }
}
