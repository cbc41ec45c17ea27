/*
 * Serves the GET that starts a local administrator login for a tenant. The tenant alias is
 * resolved and the tenant validated. Then loginEventService.loginAsLocalAdmin runs on executor
 * with the request context, and loginResponseHandler writes the resulting reply to the
 * RoutingContext. Errors from any stage go to handleResourceException.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

@CsrfProtectionDisabled
@TokenValidationEnabled
@Component
@Path("/federation/login/0")
@Tag(name = "login", description = "Login endpoints")
public class LoginLocalAdminResource extends AbstractLoginResource {
    @GET
    @Operation(summary = "Endpoint for local admins to login using local password authentication", hidden = true)
    @ApiResponses({
            @ApiResponse(responseCode = "302", description = "Login succeeds or fails, " +
                    "and redirects to admin console"),
            @ApiResponse(responseCode = "200", description = "If user is prompted for more information " +
                    "or if user is displayed a message in case of errors")})
    public CompletableFuture<Void> loginLocalAdmin(@Parameter(hidden = true) RoutingContext routingContext,
                                                   @Parameter(hidden = true) @TenantId String tenantId) {
        // The reassignment stops tenantId being effectively final, so the lambdas capture the copy
        // made on the next line.
        tenantId = getTenantIdByAlias(tenantId);
        final String finalTenantId = tenantId;

        // The login runs only after tenant validation succeeds. The handler stage uses thenCompose
        // without an executor, so it runs on the thread that completes the login stage, or on the
        // caller's thread if that stage is already done.
        return tenantValidationService.validateTenant(finalTenantId)
                .thenComposeAsync(param -> loginEventService.loginAsLocalAdmin(finalTenantId,
                        requestContextHelper.getRequestContext(routingContext)), executor)
                .thenCompose(loginResponse -> loginResponseHandler.handle(routingContext, loginResponse))
                .exceptionally(exception -> handleResourceException(exception, routingContext));
    }
}
