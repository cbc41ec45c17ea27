/*
 * Exposes an admin-only POST endpoint that starts a live sync of an LDAP directory config for the
 * caller's tenant. The tenant, config id and query options go straight to
 * LdapDirectorySyncService, and the future it returns drives the reply. On success the returned
 * SyncStatus is reduced to a started or in-progress flag and written as JSON to the Vert.x routing
 * context. On failure, not-found exceptions for the directory or its LDAP config become 404, and
 * any other exception goes to the shared failure handler's default treatment.
 */
package com.vmware.vidm.usergroup.resource.dirsync;

import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.dirsynclib.model.OperationStatus;
import com.vmware.vidm.dirsynclib.model.sync.SyncStatus;
import com.vmware.vidm.dirsynclib.sync.SyncExecutionMethod;
import com.vmware.vidm.usergroup.broker.connector.SyncRunStatusMedia;
import com.vmware.vidm.usergroup.broker.connector.SyncRunStatusType;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNotFoundException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectorySyncService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The {directoryConfigId} segment of the path binds to the UUID parameter of syncLiveRun, so a
 * segment that is not a UUID never reaches the service.
 */
@Component
@Path("/usergroup/ldap/sync/{directoryConfigId}/execute")
@Tags(value = {
        @Tag(name = "ldapConnector", description = "Identity Broker API for LDAP connector operations"),
        @Tag(name = "directorySync", description = "Endpoints for LDAP managing sync executions")

})
@RolesAllowed("admin")
public class DirectorySyncResource extends AbstractBaseResource {
    // Set once through the constructor; each sync request is delegated to it.
    private final LdapDirectorySyncService ldapDirectorySyncService;

    @Autowired
    public DirectorySyncResource(
            final LdapDirectorySyncService ldapDirectorySyncService
    ) {
        this.ldapDirectorySyncService = ldapDirectorySyncService;
    }

    // The HTTP reply is written through routingContext inside the callbacks, so the returned
    // future carries no value and only signals that handling has finished.
    @POST
    @Operation(summary = "Endpoint to sync the directory from directory server.")
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Successful. Sync has started.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.vidm.usergroup.syncrunstatus.response+json",
                            schema = @Schema(implementation = SyncRunStatusMedia.class)
                    )
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Invalid directory sync request. Directory id does not exist."
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "Unexpected error."
            )
    })
    public CompletableFuture<Void> syncLiveRun(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(required = true, description = "Id of the DirectoryConfig.")
            @PathParam("directoryConfigId") UUID directoryConfigId,
            @QueryParam("ignoreSafeGuards")
            @DefaultValue("false") final boolean ignoreSafeGuards,
            @QueryParam("overrideSyncMethod") final SyncExecutionMethod overrideSyncMethod
    ) {

        // ignoreSafeGuards is false when the query parameter is absent, and overrideSyncMethod
        // then has no value of its own; both pass to the service as received.
        return ldapDirectorySyncService
                .syncLiveRun(tenantId, directoryConfigId, ignoreSafeGuards, overrideSyncMethod)
                .thenAccept(syncStatus -> returnSuccessfulResponse(routingContext, syncStatus))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(DirectoryNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(LdapDirectoryConfigNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    // Turns the service result into the response body and ends the request with it.
    private void returnSuccessfulResponse(RoutingContext routingContext,
                                          SyncStatus syncStatus) {
        SyncRunStatusMedia syncRunStatusMedia = new SyncRunStatusMedia();
        // A FAILED status still yields a 200 reply, flagged IN_PROGRESS; every other status maps
        // to STARTED.
        if (syncStatus.getStatus() == OperationStatus.FAILED) {
            syncRunStatusMedia.setSyncStatus(SyncRunStatusType.IN_PROGRESS);
        } else {
            syncRunStatusMedia.setSyncStatus(SyncRunStatusType.STARTED);
        }

        // Status 200 and type application/json are used whichever flag was chosen, and end
        // completes the exchange on the routing context.
        com.vmware.vidm.common.vertx.Response.create()
                .status(200)
                .type(MediaType.APPLICATION_JSON)
                .entity(syncRunStatusMedia)
                .end(routingContext);
    }
}
