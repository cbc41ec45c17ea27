/*
 * Exposes a logout endpoint on GET and POST. Each request resolves the tenant, turns the optional
 * destination into a DestinationInfo, asks LogoutService to log out, and hands the result to
 * LogoutHandler, which writes the HTTP response. The POST handler calls the GET handler directly,
 * so both verbs share one pipeline and the same checks on the dest parameter. Any failure in the
 * chain goes to handleResourceException, which writes an error response on the same routing
 * context.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.common.vertx.annotations.CsrfProtectionDisabled;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;
import com.vmware.vidm.federation.destination.DestinationInfo;
import com.vmware.vidm.federation.logout.LogoutService;
import com.vmware.vidm.federation.resource.util.LogoutHandler;
import com.vmware.vidm.federation.resource.util.ValidationUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.constraints.Size;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@CsrfProtectionDisabled
@TokenValidationEnabled
@Component
@Validated
@Path("/federation/auth/logout")
@Tag(name = "logout", description = "Logout endpoints")
public class LogoutResource extends AbstractBaseResource
{
    /**
     * Query parameter name used by both handlers, so GET and POST read the destination from the
     * same key.
     */
    private static final String QUERY_PARAM_DESTINATION = "dest";

    @Autowired
    private LogoutService logoutService;

    @Autowired
    private LogoutHandler logoutHandler;

    @Autowired
    private ValidationUtil validationUtil;

    /**
     * The Size constraint caps dest at 2000 characters and is enforced because the class is
     * Validated. A null dest passes Size, because Bean Validation treats null as valid for that
     * constraint.
     */
    @GET
    @Operation(summary = "Endpoint to logout")
    @ApiResponses({
            @ApiResponse(responseCode = "302", description = "Logout and redirect to a certain url"),
            @ApiResponse(responseCode = "200", description = "Logout and display success page")
    })
    public CompletableFuture<Void> logoutGet(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(name = QUERY_PARAM_DESTINATION, description = "Destination after logout")
            @Size(max = 2000, message = "invalid.logout.param")
            @QueryParam(QUERY_PARAM_DESTINATION) final String dest)
    {
        // The incoming tenant id may be an alias, so it is resolved to the real id before any
        // service call.
        String resolvedTenantId = getTenantIdByAlias(tenantId);
        // ValidationUtil converts the raw dest, which may be null, into a DestinationInfo, and the
        // logout service receives that object instead of the raw string.
        DestinationInfo destinationInfo = validationUtil.getDestinationAndEncodedInvalidDestination(dest);

        // The handler step runs on the resource executor through thenComposeAsync. Errors from
        // either the logout stage or the handler stage reach handleResourceException through
        // exceptionally.
        return logoutService.logout(resolvedTenantId, destinationInfo,
                this.requestContextHelper.getRequestContext(routingContext))
                .thenComposeAsync(logoutResponse -> logoutHandler.handle(routingContext, logoutResponse),
                        executor)
                .exceptionally(ex -> handleResourceException(ex, routingContext));
    }

    @POST
    @Operation(summary = "Endpoint to logout")
    @ApiResponses({
            @ApiResponse(responseCode = "302", description = "Logout and redirect to a certain url"),
            @ApiResponse(responseCode = "200", description = "Logout and display success page")
    })
    public CompletableFuture<Void> logoutPost(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(name = QUERY_PARAM_DESTINATION, description = "Destination after logout")
            @Size(max = 2000, message = "invalid.logout.param")
            @QueryParam(QUERY_PARAM_DESTINATION) final String dest)
    {
        // POST reuses the GET pipeline unchanged, so dest is still read from the query string and
        // not from a form body.
        return logoutGet(routingContext, tenantId, dest);
    }
}
