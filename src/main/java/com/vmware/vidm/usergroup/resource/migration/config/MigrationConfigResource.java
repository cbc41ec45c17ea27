/*
 * Serves operator-only endpoints that read the default migration report configuration and that
 * read, create or update, and remove one tenant's override. Each handler calls
 * MigrationReportConfigManager, which returns a future. The handler then writes the HTTP response
 * on the inherited executor through thenAcceptAsync, and sends any failure to
 * Response.failure(routingContext)::fail. Tenant path values must pass the safe single-line check
 * with at most 64 characters, and are upper-cased before they reach the manager, so "acme" and
 * "ACME" address the same override. The injected mapper converts between the
 * MigrationReportConfigMap model and its media form, and sendOkResponse and sendNotFoundResponse
 * are the shared response writers.
 */
package com.vmware.vidm.usergroup.resource.migration.config;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.usergroup.mapper.mapstruct.MigrationReportConfigMapper;
import com.vmware.vidm.usergroup.migration.config.MigrationReportConfigMapMedia;
import com.vmware.vidm.usergroup.model.migration.config.MigrationReportConfigMap;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.service.migration.config.MigrationReportConfigManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nullable;
import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Validated
@Component
@Path("/usergroup/migration/configuration")
@Tag(name = "migrationconfigurations", description = "Migration configuration management APIs for tenants")
@RolesAllowed({ "operator" })
public class MigrationConfigResource extends AbstractBaseResource {

    // Path segment for the tenant-independent default configuration, resolved relative to the
    // class-level path.
    private static final String PATH_DEFAULT = "default";
    // Path parameter name, used both inside PATH_TENANT and by every @PathParam, so the
    // placeholder and the binding always match.
    private static final String PATH_PARAM_TENANT = "tenant";
    // Yields "tenant/{tenant}", the path that the GET, PUT and DELETE tenant handlers share.
    private static final String PATH_TENANT = PATH_PARAM_TENANT + "/{tenant}";

    private final MigrationReportConfigManager migrationReportConfigManager;
    // Converts between MigrationReportConfigMap and MigrationReportConfigMapMedia in both
    // directions, for request bodies and responses alike.
    private final MigrationReportConfigMapper mapper;

    public MigrationConfigResource(final MigrationReportConfigManager migrationReportConfigManager,
            final MigrationReportConfigMapper mapper) {
        this.migrationReportConfigManager = migrationReportConfigManager;
        this.mapper = mapper;
    }

    // Returns 200 with the default configuration in media form. This is the only handler here with
    // a @ProtectedApi check, which requires ug:read on vrn:ug:* in addition to the class-wide
    // operator role.
    @GET
    @Path(PATH_DEFAULT)
    @Produces(value = "application/vnd.vmware.vidm.usergroup.migration.config+json")
    @Operation(summary = "Get the default migration configuration")
    @ApiResponse(responseCode = "200", description = "Successful response", content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.migration.config+json", schema = @Schema(implementation = MigrationReportConfigMapMedia.class)))
    @ProtectedApi(resource = "vrn:ug:*", actions = "ug:read")
    public CompletableFuture<Void> getDefaultMigrationConfiguration(
            @Parameter(hidden = true) final RoutingContext routingContext) {
        // thenAcceptAsync moves response writing onto the executor, and exceptionally catches a
        // failure from either the lookup or the writing step, so one handler covers both.
        return migrationReportConfigManager.getDefaultConfiguration()
            .thenAcceptAsync(migrationConfig -> sendOkResponse(routingContext, migrationConfig), executor)
            .exceptionally(Response.failure(routingContext)::fail);
    }

    @GET
    @Path(PATH_TENANT)
    @Produces(value = "application/vnd.vmware.vidm.usergroup.migration.config+json")
    @Operation(summary = "Get the tenant level migration configuration override if it exists")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Successful response", content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.migration.config+json", schema = @Schema(implementation = MigrationReportConfigMapMedia.class))),
            @ApiResponse(responseCode = "404", description = "If tenant override for migration configuration does not exist") })
    public CompletableFuture<Void> getTenantMigrationConfiguration(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @PathParam(PATH_PARAM_TENANT)
            @SafeSingleLineTextConstraint(max = 64, message = "tenantid.invalid")
            final String tenant) {
        // The Optional from the manager decides the response: a present value gives 200 with the
        // mapped override, and an empty one gives 404 with no body. Because the tenant is
        // upper-cased first, a request for "acme" looks up "ACME".
        return migrationReportConfigManager.getMigrationConfigForTenant(tenant.toUpperCase())
            .thenAcceptAsync(migrationConfigOpt ->
                migrationConfigOpt.ifPresentOrElse(
                    migrationConfig -> sendOkResponse(routingContext, migrationConfig),
                    () -> sendNotFoundResponse(routingContext)), executor)
            .exceptionally(Response.failure(routingContext)::fail);
    }


    @PUT
    @Path(PATH_TENANT)
    @Produces(value = "application/vnd.vmware.vidm.usergroup.migration.config+json")
    @Consumes(value = "application/vnd.vmware.vidm.usergroup.migration.config+json")
    @Operation(summary = "Creates or updates tenant level migration configuration override")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Successful response", content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.migration.config+json", schema = @Schema(implementation = MigrationReportConfigMapMedia.class))),
            @ApiResponse(responseCode = "400", description = "Request is invalid")})
    public CompletableFuture<Void> setTenantMigrationConfiguration(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @PathParam(PATH_PARAM_TENANT)
            @SafeSingleLineTextConstraint(max = 64, message = "tenantid.invalid")
            final String tenant,
            @Valid @Nullable final MigrationReportConfigMapMedia migrationReportConfigMapMedia) {

        // The body is @Nullable, and whatever the mapper returns for it is passed straight to the
        // manager under the upper-cased tenant. The 200 response is built from the configuration
        // the manager returns, not from the request body, so it shows what was actually stored.
        return migrationReportConfigManager.saveMigrationConfigForTenant(tenant.toUpperCase(),
                mapper.fromMigrationReportConfigMapMedia(migrationReportConfigMapMedia))
            .thenAcceptAsync(migrationConfig -> sendOkResponse(routingContext, migrationConfig), executor)
            .exceptionally(Response.failure(routingContext)::fail);
    }

    @DELETE
    @Path(PATH_TENANT)
    @Operation(summary = "Removes tenant level migration configuration override")
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "Successful response"),
            @ApiResponse(responseCode = "404", description = "If tenant override for migration configuration does not exist") })
    public CompletableFuture<Void> clearTenantMigrationConfiguration(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @PathParam(PATH_PARAM_TENANT)
            @SafeSingleLineTextConstraint(max = 64, message = "tenantid.invalid")
            final String tenant) {

        // The value the clear operation completes with is not inspected, so any successful
        // completion writes 204 with the vendor media type header and no entity. Only an
        // exceptional completion takes the failure path.
        return migrationReportConfigManager.clearMigrationConfigForTenant(tenant.toUpperCase())
            .thenAcceptAsync(migrationConfigSavedOpt -> Response.ok()
                .status(jakarta.ws.rs.core.Response.Status.NO_CONTENT)
                .type("application/vnd.vmware.vidm.usergroup.migration.config+json")
                .end(routingContext), executor)
            .exceptionally(Response.failure(routingContext)::fail);
    }

    // Writes a 404 with no entity and no content type. The tenant GET uses it when no override
    // exists.
    private void sendNotFoundResponse(final RoutingContext routingContext) {
        Response.ok()
            .status(jakarta.ws.rs.core.Response.Status.NOT_FOUND)
            .end(routingContext);
    }

    // Maps the model to its media form and ends the request with 200 and the vendor media type.
    // The default GET, the tenant GET and the PUT all share it.
    private void sendOkResponse(final RoutingContext routingContext,
            final MigrationReportConfigMap migrationConfig) {
        Response.ok()
            .type("application/vnd.vmware.vidm.usergroup.migration.config+json")
            .entity(mapper.toMigrationReportConfigMapMedia(migrationConfig))
            .end(routingContext);
    }
}
