/*
 * Serves the read and the replace of one directory config's LDAP sync schedule, with the config id
 * taken from the path. The read asks the schedule service for the stored result, maps it to media
 * and writes it to the routing context. The update maps the incoming media to a result on the
 * inherited executor, hands it to the service, maps the saved result back and writes it through
 * the same helper. Both handlers share the injected service and mapper, answer through
 * routingContext rather than through the returned future's value, and send the same three
 * not-found exceptions to 404.
 */
package com.vmware.vidm.usergroup.resource.broker.connector;

import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.broker.LdapDirectorySyncScheduleMedia;
import com.vmware.vidm.usergroup.mapper.mapstruct.LdapDirectorySyncScheduleMapper;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectorySyncProfileNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapSyncScheduleNotFoundException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectorySyncScheduleService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Path("/usergroup/ldap/sync/{directoryConfigId}/schedule")
@Tags(value = {@Tag(name = "ldapConnector", description = "Identity Broker API for LDAP Sync schedule operations"),
        @Tag(name = "syncschedule", description = "Endpoints for LDAP managing sync executions")})
@RolesAllowed("admin")
@Validated
public class LdapDirectorySyncScheduleResource extends AbstractBaseResource {
    // Only the read handler logs through this; the update path writes no log line in this class.
    private static final Logger log = LoggerFactory.getLogger(LdapDirectorySyncScheduleResource.class);
    // Both of its calls return futures, and every handler here composes on them rather than
    // blocking.
    private final LdapDirectorySyncScheduleService ldapDirectorySyncScheduleService;
    // Converts in both directions. Media becomes a result before an update, and a result becomes
    // media before each success reply, so one mapper covers the request and the response shapes.
    private final LdapDirectorySyncScheduleMapper ldapDirectorySyncScheduleMapper;

    // Spring supplies both collaborators through this constructor. Because the fields are final
    // and set only here, the handlers can read them from any executor thread without further
    // coordination.
    public LdapDirectorySyncScheduleResource(LdapDirectorySyncScheduleService ldapDirectorySyncScheduleService,
                                             LdapDirectorySyncScheduleMapper ldapDirectorySyncScheduleMapper) {
        // Stored as given, with no null check. A missing collaborator would only surface when a
        // handler first uses it.
        this.ldapDirectorySyncScheduleService = ldapDirectorySyncScheduleService;
        this.ldapDirectorySyncScheduleMapper = ldapDirectorySyncScheduleMapper;
    }

    // Reads the schedule of the given directory config. The service is called on the calling
    // thread, and the reply is written to routingContext, so the returned future carries no value.
    @GET
    @Produces("application/vnd.vmware.vidm.usergroup.directory.sync.schedule+json")
    @Operation(summary = "Get LDAP directory sync schedule by directory config id",
                description = "This endpoint is responsible to get LDAP directory sync schedule for a specific directory configuration.")
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Successful operation.",
                content = @Content(schema = @Schema(implementation = LdapDirectorySyncScheduleMedia.class))),
        @ApiResponse(responseCode = "400", description = "The request contains invalid input."),
        @ApiResponse(responseCode = "404", description = "The sync schedule does not exist."),
        @ApiResponse(responseCode = "500", description = "The server encountered an unexpected condition that " +
                "prevented it from fulfilling the request")
    })
    public CompletableFuture<Void> getSyncSchedule(@Parameter(hidden = true) RoutingContext routingContext,
                                                   @Parameter(hidden = true) @TenantId final String tenantId,
                                                   @Parameter(description = "The id of the LdapDirectoryConfig.", required = true) @PathParam("directoryConfigId") UUID directoryConfigId) {
        // Written at info before the service call, so an entry with the config id and tenant
        // appears even when the lookup later fails and the request ends in a 404 or another error.
        log.info("Trying to get the directory sync schedule directory config {} for tenant: {}", directoryConfigId, tenantId);
        // The same three not-found exceptions map to 404 here as in the update below. Absence of
        // the config, the schedule or the profile is not told apart by status.
        return ldapDirectorySyncScheduleService.getSyncSchedule(tenantId, directoryConfigId)
            .thenAccept(ldapDirectorySyncScheduleResult ->
                returnSuccessfulResponse(routingContext, ldapDirectorySyncScheduleMapper.toLdapDirectorySyncScheduleMedia(ldapDirectorySyncScheduleResult)))
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(LdapDirectoryConfigNotFoundException.class, Response.Status.NOT_FOUND)
                .withMapping(LdapSyncScheduleNotFoundException.class, Response.Status.NOT_FOUND)
                .withMapping(LdapDirectorySyncProfileNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    // Replaces the schedule of the given directory config. The operation text promises defaults
    // for omitted fields when frequency is daily or weekly, but nothing in this method fills them
    // in.
    @PUT
    @Consumes("application/vnd.vmware.vidm.usergroup.directory.sync.schedule+json")
    @Produces("application/vnd.vmware.vidm.usergroup.directory.sync.schedule+json")
    @Operation(summary = "Update directory sync schedule configuration for given directory id",
                description = "This endpoint is responsible to updating directory sync schedule for a specific directory configuration. " +
                      "<br>Important: There are default values for all fields if frequency=daily or frequency=weekly. If some field is not passed then the default value will be set")
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Successful operation.",
                content = @Content(schema = @Schema(implementation = LdapDirectorySyncScheduleMedia.class))),
        @ApiResponse(responseCode = "400", description = "The request contains invalid input."),
        @ApiResponse(responseCode = "404", description = "The sync schedule does not exist."),
        @ApiResponse(responseCode = "500", description = "The server encountered an unexpected condition that " +
                "prevented it from fulfilling the request")
    })
    public CompletableFuture<Void> updateSyncSchedule(@Parameter(hidden = true) RoutingContext routingContext,
                            @Parameter(hidden = true) @TenantId final String tenantId,
                                                      @Parameter(description = "The id of the LdapDirectoryConfig.", required = true) @PathParam("directoryConfigId") UUID directoryConfigId,
                                                      @Parameter(description = "Sync schedule to be created", required = true) @Nonnull @Valid LdapDirectorySyncScheduleMedia ldapDirectorySyncScheduleMedia) {

        // Only the mapping moves to the inherited executor. thenCompose then calls the service
        // with no further executor hop. The success write is nested inside the composed stage, so
        // a failure while mapping the result back or writing it still reaches exceptionally and is
        // reported through routingContext.
        return CompletableFuture.supplyAsync(() -> ldapDirectorySyncScheduleMapper.toLdapDirectorySyncScheduleResult(ldapDirectorySyncScheduleMedia), executor)
            .thenCompose(ldapDirectorySyncScheduleResult ->
                ldapDirectorySyncScheduleService.updateSyncSchedule(tenantId, directoryConfigId, ldapDirectorySyncScheduleResult)
                    .thenAccept(result ->
                        returnSuccessfulResponse(routingContext, ldapDirectorySyncScheduleMapper.toLdapDirectorySyncScheduleMedia(result)))
                )
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(LdapDirectoryConfigNotFoundException.class, Response.Status.NOT_FOUND)
                .withMapping(LdapSyncScheduleNotFoundException.class, Response.Status.NOT_FOUND)
                .withMapping(LdapDirectorySyncProfileNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    // Sends the mapped media as an ok reply and ends routingContext. It is called only on success
    // and at most once per request.
    private void returnSuccessfulResponse(RoutingContext routingContext, LdapDirectorySyncScheduleMedia media) {
        // The content type is set by hand and must stay equal to the @Produces value on both
        // handlers, or replies would carry a type that differs from the declared one. The entity
        // is the already-mapped media, and end writes it and finishes the request on
        // routingContext.
        com.vmware.vidm.common.vertx.Response.ok()
            .type("application/vnd.vmware.vidm.usergroup.directory.sync.schedule+json")
            .entity(media)
            .end(routingContext);
    }
}
