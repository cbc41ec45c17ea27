/*
 * Serves per-tenant iPad detection flag endpoints under /federation/settings/tenant/{tenant}. The
 * tenant in the path is upper-cased and resolved through getTenantIdByAlias before the flag is
 * written or read through TenantFeatureProvider. Writing needs the operator role. Reading needs
 * the admin role and must pass checkPermission, which lets an operator token read any tenant but
 * limits other callers to their own tenant id. Results are written as plain text on executor, and
 * failed futures are turned into failure responses.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;
import com.vmware.vidm.federation.cds.TenantFeatureProvider;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Roles are set per method here, operator for the write and admin for the read, each alongside a
 * ProtectedApi resource and action.
 */
@Path("/federation/settings/tenant/{tenant}")
@Component
@Tag(name = "tenantSettings", description = "Endpoints to fetch and update tenant settings by admins")
public class FederationSettingsResource extends AbstractBaseResource {

    public static final String PATH_PARAM_TENANT = "tenant";

    @Autowired
    private TenantFeatureProvider tenantFeatureProvider;

    @PUT
    @RolesAllowed({"operator"})
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(summary = "Sets IPad detection feature flag")
    @RequestBody(required = true,
            content = @Content(schema = @Schema(implementation = Boolean.class)))
    @ProtectedApi(resource = "vrn:tnts:*", actions = "tnts:manage")
    @ApiResponses(
            {
                    @ApiResponse(responseCode = "200", description = "returns updated iPad detection feature flag",
                            content = @Content(schema = @Schema(implementation = Boolean.class))),
                    @ApiResponse(responseCode = "400", description = "if feature flag is missing") })
    @Path("ipaddetection")
    public CompletableFuture<Void> setIPadDetectionFlag(@Parameter(hidden = true) RoutingContext routingContext,
            @PathParam(PATH_PARAM_TENANT) String tenant,
            Boolean isIPadDetectionEnabled) {

        // A missing flag gets badRequest before any tenant lookup happens.
        if (isIPadDetectionEnabled == null) {
            return badRequest(routingContext);
        }
        // Alias resolution runs on the calling thread before the future chain starts, so its
        // errors are not routed through the exceptionally below.
        String resolvedTenantId = getTenantIdByAlias(tenant.toUpperCase());
        // The flag is stored under the key "isIPadDetectionEnabled" for the resolved tenant, and
        // the completed value is echoed back as text, for example "false".
        return tenantFeatureProvider.setTenantFeatureFlag(resolvedTenantId,
                "isIPadDetectionEnabled", isIPadDetectionEnabled)
                .thenAcceptAsync(
                        ipadDetectionEnabled -> Response.ok().data(String.valueOf(ipadDetectionEnabled)).end(routingContext),
                        executor)
                .exceptionally(ex -> Response.failure(routingContext).fail(ex));
    }

    @GET
    @RolesAllowed({"admin"})
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(summary = "Get IPad detection feature flag")
    @ProtectedApi(resource = "vrn:tnts:*", actions = "tnts:read")
    @ApiResponse(responseCode = "200", description = "returns tenant iPad detection feature flag",
            content = @Content(schema = @Schema(implementation = Boolean.class)))
    @Path("ipaddetection")
    public CompletableFuture<Void> getIPadDetectionFlag(@Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @PathParam(PATH_PARAM_TENANT) String tenant) {

        // checkPermission runs first on executor. If it throws, the compose step is skipped and
        // exceptionally writes the failure, so the flag is read only for a permitted caller. The
        // alias is resolved again here for the lookup. The (boolean) cast unboxes the result, so a
        // null value fails the stage and ends in the failure response instead of being sent as
        // "null".
        return CompletableFuture
                .runAsync(() -> checkPermission(routingContext, tenantId, tenant.toUpperCase()), executor)
                .thenComposeAsync(v ->
                        tenantFeatureProvider.isIPadDetectionEnabled(getTenantIdByAlias(tenant.toUpperCase()))
                                .thenAccept(ipadDetectionEnabled ->
                                        Response.ok().data(String.valueOf((boolean) ipadDetectionEnabled)).end(routingContext)),
                        executor)
                .exceptionally(ex -> Response.failure(routingContext).fail(ex));
    }

    // Operators may access any tenant; other callers only the tenant of their own token.
    private void checkPermission(RoutingContext routingContext, String tenantId, String tenantInPath) {
        // The AuthToken is read from the routing context under the key "token", where it must
        // already have been put for this request.
        AuthToken authToken = routingContext.get("token");
        if (authToken.hasScope("operator")) {
            return;
        }
        else {
            String resolvedTenantId = getTenantIdByAlias(tenantInPath);
            // The upper-cased path tenant is resolved through its alias, then compared ignoring
            // case with the caller's own tenant id.
            if (!resolvedTenantId.equalsIgnoreCase(tenantId)) {
                // Thrown inside runAsync, this UNAUTHORIZED error fails the permission stage and
                // reaches the client through getIPadDetectionFlag's exceptionally.
                throw new WebApplicationException(jakarta.ws.rs.core.Response.Status.UNAUTHORIZED,
                        new FormattableRuntimeException("error.tenant.access.unauthorized"));
            }
        }
    }
}
