/*
 * Handles a DELETE that logs out the caller of the current request. The tenant alias is resolved
 * first and the request context is fetched. When the context carries an auth token, logoutService
 * revokes and audits it; otherwise nothing is revoked. In both cases a 204 response is ended on
 * the routing context, and any failure goes to Response.failure instead.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;
import com.vmware.vidm.federation.logout.LogoutService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.Path;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Logout resource API implementation.
 */
@CsrfProtectionDisabled
@TokenValidationEnabled
@Component
@Path("/federation/api/logout")
@Tag(name = "logout", description = "Logout endpoints")
public class LogoutApiResource extends AbstractBaseResource {

    @Autowired
    private LogoutService logoutService;

    @DELETE
    @Operation(summary = "API to logout local user")
    @ApiResponse(responseCode = "204", description = "Logout successfully")
    public CompletableFuture<Void> logoutApi(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId) {
        final String resolvedTenantId = getTenantIdByAlias(tenantId);
        return getRequestContext(routingContext).thenCompose(requestContext -> {
            final Optional<AuthToken> authToken = requestContext.getAuthToken();
            // A request without an auth token still gets 204, because that branch returns a future
            // that is already completed.
            if (authToken.isPresent()) {
                // The two trailing arguments are always passed as empty Optionals from this
                // endpoint.
                return logoutService.revokeTokenAndAudit(
                        resolvedTenantId,
                        requestContext,
                        authToken.get(),
                        Optional.empty(),
                        Optional.empty());
            } else {
                return CompletableFutures.COMPLETED_VOID_FUTURE;
            }
        }).thenAccept(ignored -> Response.create()
                .status(jakarta.ws.rs.core.Response.Status.NO_CONTENT)
                .end(routingContext))
                .exceptionally(Response.failure(routingContext)::fail);
    }

}
