package com.vmware.vidm.usergroup.resource.migration;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.mapper.mapstruct.MigrationStateMapper;
import com.vmware.vidm.usergroup.migration.MigrationStateMedia;
import com.vmware.vidm.usergroup.model.exceptions.attributedefinitions.TenantNotInitializedException;
import com.vmware.vidm.usergroup.model.exceptions.migration.MigrationStateTransitionException;
import com.vmware.vidm.usergroup.model.migration.state.MigrationState;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.service.migration.MigrationStateService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Resource class that represents the identity broker migration API.
 */
@Validated
@Component
@Path("/usergroup/migration/state")
@Tag(name = "migrationstates", description = "Identity Broker API for migration state transition")
@RolesAllowed("admin")
public class MigrationStateResource extends AbstractBaseResource {

    private final MigrationStateService migrationStateService;
    private final MigrationStateMapper migrationStateMapper;

    public MigrationStateResource(final MigrationStateService migrationStateService,
                                  final MigrationStateMapper migrationStateMapper) {
        this.migrationStateService = migrationStateService;
        this.migrationStateMapper = migrationStateMapper;
    }

    /**
     * Gets the migration state of a migration specified by the tenant header and the target system. If no
     * migration for that tenant and target system has been initialized, a 404 response is returned.
     *
     * @param routingContext vertx RoutingContext
     * @param tenantId name of the tenant whose migration state is requested.
     * @param targetSystemName name of the target system for which the migration state is requested.
     * @return an HTTP response 200 with a migration state media object, indicating the current migration state of the given migration.
     *      <br>
     *      HTTP response 404 if no migration with the given target system is currently active.
     */
    @GET
    @Path("{targetSystemName}")
    @Produces("application/vnd.vmware.vidm.usergroup.migration.state+json")
    @Operation(summary = "Get the current migration state of the tenant")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Successful response",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.migration.state+json",
                            schema = @Schema(implementation = MigrationStateMedia.class))),
            @ApiResponse(responseCode = "404",  description = "A migration state does not exist for this tenant " +
                    "for the requested target system, no migration is in progress or was ever completed"),
    })
    @ProtectedApi(resource = "vrn:ug:*", actions = "ug:read")
    public CompletableFuture<Void> getMigrationState(@Parameter(hidden = true) final RoutingContext routingContext,
                                       @Parameter(hidden = true) @TenantId final String tenantId,
                                       @Parameter(description = "Name of the target system whose migration state is requested")
                                           @PathParam("targetSystemName") final String targetSystemName) {
        return respondWithCurrentMigrationState(routingContext, tenantId, targetSystemName)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(MigrationStateTransitionException.class, Response.Status.NOT_FOUND)::fail);
    }

    /**
     * Create a migration for the given tenant and target system. Initializing
     * a migration requires a valid tenant initialization.
     * @param routingContext vertx RoutingContext.
     * @param tenantId current tenant that is provided by the request context.
     * @param targetSystemName target system that should be migrated by the migration.
     * @return an HTTP response 201 with a migration state media object, indicating the current migration state of the given migration.
     *      <br>
     *          HTTP response 400 if the tenant is not initialized.
     *          <br>
     *          HTTP response 409 if a migration is already initialized for the tenant and target system.
     */
    @POST
    @Path("{targetSystemName}")
    @Produces("application/vnd.vmware.vidm.usergroup.migration.state+json")
    @Operation(summary = "Create a migration state for the tenant for the specified target system")
    @ApiResponses({
            @ApiResponse(responseCode = "201", description = "A migration state was created, migration is now in progress, ",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.migration.state+json",
                            schema = @Schema(implementation = MigrationStateMedia.class))),
            @ApiResponse(responseCode = "400",  description = "Tenant is not initialized"),
            @ApiResponse(responseCode = "409",  description = "Migration state is already present"),
    })
    @ProtectedApi(resource = "vrn:ug:*", actions = "ug:read")
    public CompletableFuture<Void> createMigrationState(@Parameter(hidden = true) final RoutingContext routingContext,
                                          @Parameter(hidden = true) @TenantId final String tenantId,
                                          @Parameter(description = "Name of the target system whose migration should be started")
                                          @PathParam("targetSystemName") final String targetSystemName) {
        return migrationStateService.initMigration(tenantId, targetSystemName)
                .thenAccept(migrationState -> com.vmware.vidm.common.vertx.Response.create()
                        .status(Response.Status.CREATED)
                        .type("application/vnd.vmware.vidm.usergroup.migration.state+json")
                        .entity(migrationStateMapper.toMigrationStateMedia(migrationState)
                                .withReadyForTransition(true))
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(MigrationStateTransitionException.class, Response.Status.CONFLICT)
                        .withMapping(TenantNotInitializedException.class, Response.Status.BAD_REQUEST)::fail);
    }

    /**
     * Updates the state of the current migration for the given tenant and target system according to the state media.
     * This sets the migration state to the state media's status, if it is a valid transition from the current
     * migration status.
     * @param routingContext vertx RoutingContext.
     * @param tenantId name of the tenant whose migration state is updated.
     * @param targetSystemName name of the target system for which the migration state is updated.
     * @param newMigrationState migration state media object containing the migration status that should be set.
     * @return an HTTP response 200 with a migration state media object, indicating the current migration state of the given migration.
     *      <br>
     *          HTTP response 400 if the tenant is not initialized.
     *          <br>
     *          HTTP response 409 if a migration state change is not allowed.
     */
    @PUT
    @Path("{targetSystemName}")
    @Produces("application/vnd.vmware.vidm.usergroup.migration.state+json")
    @Consumes("application/vnd.vmware.vidm.usergroup.migration.state+json")
    @Operation(summary = "Update the current migration state of the tenant")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "The migration state was updated",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.migration.state+json",
                            schema = @Schema(implementation = MigrationStateMedia.class))),
            @ApiResponse(responseCode = "400", description = "There was an error validating the request"),
            @ApiResponse(responseCode = "409", description = "The attempted transition is not valid"),
    })
    @ProtectedApi(resource = "vrn:ug:*", actions = "ug:read")
    public CompletableFuture<Void> transitionMigrationState(@Parameter(hidden = true) final RoutingContext routingContext,
                                              @Parameter(hidden = true) @TenantId final String tenantId,
                                              @Parameter(description = "Name of the target system to which the state transition should apply")
                                                  @PathParam("targetSystemName") final String targetSystemName,
                                              @Valid final MigrationStateMedia newMigrationState) {
        return migrationStateService.transition(
                tenantId,
                targetSystemName,
                migrationStateMapper.toMigrationState(newMigrationState).getStatus())
                .thenCompose(migrationState -> checkReadyForTransitionAndSetResponse(routingContext, tenantId, migrationState))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(MigrationStateTransitionException.class, Response.Status.CONFLICT)
                        .withMapping(TenantNotInitializedException.class, Response.Status.BAD_REQUEST)::fail);
    }

    private CompletableFuture<Void> respondWithCurrentMigrationState(
            final RoutingContext routingContext,
            final String tenantId,
            final String targetSystemName) {
        return migrationStateService.getMigrationState(tenantId, targetSystemName)
                .thenApply(optionalMigrationState ->
                        optionalMigrationState.orElseThrow(
                                MigrationStateTransitionException::forMissingMigrationState))
                .thenCompose(migrationState -> checkReadyForTransitionAndSetResponse(routingContext, tenantId, migrationState));
    }

    private CompletableFuture<Void> checkReadyForTransitionAndSetResponse(final RoutingContext routingContext, final String tenantId, final MigrationState migrationState) {
        return migrationStateService.isReadyForNextStage(tenantId, migrationState)
                .thenAccept(readyForTransition ->
                        com.vmware.vidm.common.vertx.Response.create().status(Response.Status.OK)
                                .type("application/vnd.vmware.vidm.usergroup.migration.state+json")
                                .entity(migrationStateMapper.toMigrationStateMedia(migrationState)
                                        .withReadyForTransition(readyForTransition))
                                .end(routingContext)
                );
    }

}
