package com.vmware.vidm.usergroup.resource.migration;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.migration.MigrationPrepareAuthNSwitchResponseMedia;
import com.vmware.vidm.usergroup.model.exceptions.migration.MigrationInvalidStateException;
import com.vmware.vidm.usergroup.model.exceptions.migration.MigrationNotStartedException;
import com.vmware.vidm.usergroup.model.migration.state.MigrationState;
import com.vmware.vidm.usergroup.model.migration.state.MigrationStatus;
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
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Resource class that represents the identity broker migration authentication switch preparation API.
 */
@Validated
@Component
@Path("/usergroup/migration/preauthn")
@Tag(name = "migrationpreauthn", description = "Identity Broker API for migration authentication switch preparation")
@RolesAllowed("admin")
public class MigrationPrepareAuthNSwitchStateResource {

    private static final Logger log = LoggerFactory.getLogger(MigrationPrepareAuthNSwitchStateResource.class);

    private final static float COMPLETED_PERCENTAGE = 100.0f;

    private final MigrationStateService migrationStateService;

    @Autowired
    public MigrationPrepareAuthNSwitchStateResource(final MigrationStateService migrationStateService) {
        this.migrationStateService = migrationStateService;
    }

    /**
     * Gets the progress of the authentication switch preparation of the migration specified by the tenant header
     * and the target system.
     *
     * @param routingContext vertx RoutingContext
     * @param tenantId name of the tenant whose preparation progress is requested.
     * @param targetSystemName name of the target system for which the preparation progress is requested.
     * @return an HTTP response 200 with a preparation response media object, indicating the percentage done.
     *      <br>
     *      HTTP response 404 if no migration with the given target system has been started.
     *      <br>
     *      HTTP response 400 if the migration is not in the PREPARE_AUTHN_SWITCH state.
     */
    @GET
    @Path("/{targetSystemName}/status")
    @Produces("application/vnd.vmware.vidm.usergroup.migration.prepare.authn.switch.response+json")
    @Operation(summary = "Get the current progress of authentication switch preparation of the tenant")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Successful response",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.migration.prepare.authn.switch.response+json",
                            schema = @Schema(implementation = MigrationPrepareAuthNSwitchResponseMedia.class))),
            @ApiResponse(responseCode = "404",  description = "The tenant has not started migration"),
            @ApiResponse(responseCode = "400", description = "The tenant is not at the migration stage to prepare for authentication switch"),
    })
    @ProtectedApi(resource = "vrn:ug:*", actions = "ug:read")
    public CompletableFuture<Void> getMigrationPrepareAuthnSwitchStatus(@Parameter(hidden = true) final RoutingContext routingContext,
                                                             @Parameter(hidden = true) @TenantId final String tenantId,
                                                             @Parameter(description = "Name of the target system whose progress for authentication switch is requested")
                                         @PathParam("targetSystemName") final String targetSystemName) {

        // Once the migration is in the expected state, the preparation is reported as complete
        return verifyMigrationStateIsPrepareAuthNSwitch(tenantId, targetSystemName)
                .thenCompose(o -> CompletableFuture.completedFuture(new MigrationPrepareAuthNSwitchResponseMedia()
                                .withPercentDone(COMPLETED_PERCENTAGE)))
                .thenAccept(migrationPrepareAuthNSwitchResponseMedia -> com.vmware.vidm.common.vertx.Response.ok()
                    .type("application/vnd.vmware.vidm.usergroup.migration.prepare.authn.switch.response+json")
                    .entity(migrationPrepareAuthNSwitchResponseMedia)
                    .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(MigrationInvalidStateException.class, Response.Status.BAD_REQUEST)
                        .withMapping(MigrationNotStartedException.class, Response.Status.NOT_FOUND)::fail);
    }


    private CompletableFuture<Void> verifyMigrationStateIsPrepareAuthNSwitch(String tenantId, String targetSystemName) {
        return migrationStateService.getMigrationState(tenantId, targetSystemName)
                .thenAccept(migrationStateOpt -> {
                    MigrationStatus migrationStatus = migrationStateOpt
                            .map(MigrationState::getStatus)
                            .orElseThrow(MigrationNotStartedException::forMissingMigrationState);

                    // Fail the flow if the state is not PREPARE_AUTHN_SWITCH
                    if (MigrationStatus.PREPARE_AUTHN_SWITCH != migrationStatus) {
                        log.warn("Migration state is not in PREPARE_AUTHN_SWITCH state, current state is {}, targetSystemName: {}",
                                migrationStatus, targetSystemName);
                        throw MigrationInvalidStateException.forInvalidState(migrationStatus);
                    }
                });
    }

}
