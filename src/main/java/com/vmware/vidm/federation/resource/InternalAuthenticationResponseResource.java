/*
 * Takes the form POST that an internal authentication service sends back with a jwt and a relay
 * state, and continues the tenant's login from it. The POST checks both fields, resolves the
 * tenant alias and validates the tenant. It then lets LoginEventService process the jwt and lets
 * LoginResponseHandler write the resulting redirect, prompt or error page. Failures go to the
 * inherited resource exception handler. A GET on the same path does no login work and only
 * redirects to the root.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.auth.common.utils.ResponseTimeMonitored;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.validations.JwtConstraint;
import com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;
import com.vmware.vidm.federation.TenantValidationService;
import com.vmware.vidm.federation.login.LoginEventService;
import com.vmware.vidm.federation.resource.util.LoginResponseHandler;
import com.vmware.vidm.federation.validations.RelayStateConstraint;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@CsrfProtectionDisabled
@TokenValidationEnabled
@Path("/federation/auth/response/internal")
@Tag(name = "internalAuthenticationResponse", description =
        "The resource that processes jwt response from internal authentication services.")
@Validated
public class InternalAuthenticationResponseResource extends AbstractBaseResource {

    /**
     * Used only by the GET handler's debug line.
     */
    private static final Logger log = LoggerFactory.getLogger(InternalAuthenticationResponseResource.class);

    /**
     * Turns the jwt, relay state and request context into a login response for the resolved
     * tenant.
     */
    @Autowired
    private LoginEventService loginEventService;

    /**
     * Writes the login response produced by LoginEventService to the routing context; its future
     * becomes the result of the POST chain.
     */
    @Autowired
    private LoginResponseHandler loginResponseHandler;

    /**
     * Declared protected, unlike the other injected fields, so subclasses can reach it; the POST
     * chain checks the resolved tenant with it before any login processing.
     */
    @Autowired
    protected TenantValidationService tenantValidationService;

    /**
     * Processes the jwt posted by an internal authentication service and continues the login.
     *
     * @return Result of the login attempt, either prompting user for more input/information,
     *     or returning the error message if login failed, or Redirect to the final destination
     */
    @POST
    @ResponseTimeMonitored(apiUseCase = "login")
    @Consumes("application/x-www-form-urlencoded")
    @Operation(summary = "Endpoint to POST JWT response as URL encoded form parameter named 'jwt' ")
    @Trace(useCase = "login")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "302",
                    description = "Login succeeds or fails, redirect to a another authentication service (internal or third party) or launch destination page based on policy"),
            @ApiResponse(responseCode = "400",
                    description = "If required form parameters are empty or invalid"),
            @ApiResponse(responseCode = "200",
                    description = "If user is prompted for more information or if user is displayed a message in case of errors")})
    public CompletableFuture<Void> send(@Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @JwtConstraint(max = 4096, message = "invalid.login.param")
            @FormParam("jwt") String jwt,
            @RelayStateConstraint @FormParam("relay-state") String relayState) {

        // isBlank treats null, empty and whitespace-only values alike. A request that lacks either
        // form field, or that sends relay-state as "  ", is refused through badRequest before any
        // tenant lookup or jwt processing.
        if (StringUtils.isBlank(jwt) || StringUtils.isBlank(relayState)) {
            return badRequest(routingContext);
        }
        // The request's tenant may be an alias, so it is resolved here, on the calling thread and
        // outside the future chain; anything this call throws is not caught by the exceptionally
        // stage below. Validation and login processing both receive the resolved id.
        String resolvedTenantId = getTenantIdByAlias(tenantId);
        // Tenant validation runs first. If its future fails, both compose stages are skipped and
        // the exception goes straight to handleResourceException, so no jwt is processed for a
        // tenant that fails validation. The request context is read from the routing context
        // inside the executor stage.
        return tenantValidationService.validateTenant(resolvedTenantId)
            .thenComposeAsync((none) -> loginEventService.processInternalAuthentication(
                    resolvedTenantId, relayState, requestContextHelper.getRequestContext(routingContext), jwt), executor)
            .thenComposeAsync(loginResponse -> loginResponseHandler.handle(routingContext, loginResponse), executor)
            .exceptionally(ex -> handleResourceException(ex, routingContext));
    }

    /**
     * A GET here is answered with a 302 to the root path, written on the executor; the jwt and
     * relay state are never read.
     */
    @GET
    @Operation(hidden = true)
    public CompletableFuture<Void> get(RoutingContext routingContext) {
        return CompletableFuture.runAsync(() -> {
            log.debug("Trying to GET the internal authentication response; redirecting to /");
            com.vmware.vidm.common.vertx.Response.create()
                    .status(Response.Status.FOUND)
                    .location(URI.create("/"))
                    .end(routingContext);
            }, executor);
    }
}
