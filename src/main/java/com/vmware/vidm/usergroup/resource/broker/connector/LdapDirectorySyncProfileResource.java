/*
 * Exposes the HTTP endpoints that read and replace the sync profile of one LDAP directory
 * configuration for the calling tenant. Each handler hands its work to the sync profile service
 * and uses the mapper to convert between the wire media type and the service's result type. It
 * writes the response straight to the Vert.x routing context, so the returned future carries no
 * value and only signals completion. Three not-found exceptions (directory config, sync schedule
 * and sync profile) are mapped to 404 in the same way by both handlers.
 */
package com.vmware.vidm.usergroup.resource.broker.connector;

import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectorySyncProfileMedia;
import com.vmware.vidm.usergroup.mapper.mapstruct.LdapDirectorySyncProfileMapper;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectorySyncProfileNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapSyncScheduleNotFoundException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectorySyncProfileService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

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

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Validated
@Component
@Path("/usergroup/ldap/sync/{directoryConfigId}/profile")
@Tags(value = {@Tag(name = "ldapConnector", description = "Identity Broker API for LDAP Sync profile operations"),
    @Tag(name = "syncprofile", description = "Endpoints for LDAP managing sync executions")})
@RolesAllowed("admin")
public class LdapDirectorySyncProfileResource extends AbstractBaseResource {
    private static final Logger log = LoggerFactory.getLogger(LdapDirectorySyncProfileResource.class);

    // Its calls return futures, and its results are turned back into media by the mapper before
    // the response is written.
    private final LdapDirectorySyncProfileService ldapDirectorySyncProfileService;

    // Used in both directions: media to result on the update path, and result to media before
    // every successful response.
    private final LdapDirectorySyncProfileMapper ldapDirectorySyncProfileMapper;

    // Both collaborators are supplied through this single constructor when the component is
    // created.
    public LdapDirectorySyncProfileResource(LdapDirectorySyncProfileService ldapDirectorySyncProfileService,
                                            LdapDirectorySyncProfileMapper ldapDirectorySyncProfileMapper) {
        this.ldapDirectorySyncProfileService = ldapDirectorySyncProfileService;
        this.ldapDirectorySyncProfileMapper = ldapDirectorySyncProfileMapper;
    }


    // Takes the same vendor media type in and out, so the client gets back the profile as stored
    // by the service rather than an echo of its request.
    @PUT
    @Consumes("application/vnd.vmware.vidm.usergroup.directory.sync.profile+json")
    @Produces("application/vnd.vmware.vidm.usergroup.directory.sync.profile+json")
    @Operation(summary = "Update directory sync profile configuration for given directory id", description = "This endpoint is responsible for updating" +
        " directory sync profile configuration for given directory id.")
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Successful Sync Profile Created",
            content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.directory.sync.profile+json",
                schema = @Schema(implementation = LdapDirectorySyncProfileMedia.class))),
        @ApiResponse(responseCode = "400", description = "The request contains invalid input."),
        @ApiResponse(responseCode = "404", description = "The sync profile does not exist."),
        @ApiResponse(responseCode = "500", description = "The server encountered an unexpected condition that " +
            "prevented it from fulfilling the request.")
    })
    @RequestBody(required = true,
        content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.directory.sync.profile+json",
            schema = @Schema(implementation = LdapDirectorySyncProfileMedia.class)))
    public CompletableFuture<Void> updateSyncProfile(@Parameter(hidden = true) RoutingContext routingContext,
                                                     @Parameter(hidden = true) @TenantId final String tenantId,
                                                     @Parameter(required = true, description = "The id of the LdapDirectoryConfig.") @PathParam("directoryConfigId") UUID directoryConfigId,
                                                     @Valid @NonNull LdapDirectorySyncProfileMedia directorySyncProfile) {

        // The steps run in order. The request media is mapped on the inherited executor, the
        // service update is chained on the same executor, and the result is mapped back and
        // written. The exceptionally stage sits after thenAccept, so it also catches an exception
        // thrown while mapping the result or writing the response. Any of the three not-found
        // types becomes 404, and every other failure is left to the failure builder's default
        // handling.
        return CompletableFuture.supplyAsync(
                () -> ldapDirectorySyncProfileMapper.toLdapDirectorySyncProfileResult(directorySyncProfile),
                executor)
            .thenComposeAsync(mappedProfile ->
                ldapDirectorySyncProfileService.updateSyncProfile(mappedProfile, tenantId, directoryConfigId), executor)
            .thenAccept(directorySyncInfoResult ->
                returnSuccessfulResponse(routingContext, ldapDirectorySyncProfileMapper.toLdapDirectorySyncProfileMedia(directorySyncInfoResult)))
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(LdapDirectoryConfigNotFoundException.class, Response.Status.NOT_FOUND)
                .withMapping(LdapSyncScheduleNotFoundException.class, Response.Status.NOT_FOUND)
                .withMapping(LdapDirectorySyncProfileNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }


    // Read-only counterpart of the update handler. It has no request body and takes only the
    // tenant and the directory config id from the path.
    @GET
    @Produces("application/vnd.vmware.vidm.usergroup.directory.sync.profile+json")
    @Operation(summary = "Get LDAP directory sync profile by directory config id",
                description = "This endpoint is responsible to get LDAP directory sync profile for a specific directory configuration.")
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "SyncProfile Details",
                        content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.directory.sync.profile+json",
                            schema = @Schema(implementation = LdapDirectorySyncProfileMedia.class))),
        @ApiResponse(responseCode = "400", description = "The request contains invalid input."),
        @ApiResponse(responseCode = "404", description = "The sync profile does not exist."),
        @ApiResponse(responseCode = "500", description = "The server encountered an unexpected condition that " +
                                                "prevented it from fulfilling the request")
    })
    public CompletableFuture<Void> getSyncProfile(@Parameter(hidden = true) RoutingContext routingContext,
                                                  @Parameter(hidden = true) @TenantId final String tenantId,
                                                  @Parameter(required = true, description = "Id of the DirectoryConfig.") @PathParam("directoryConfigId") UUID directoryConfigId) {
        // Logged before the lookup, so a failed lookup still leaves a trace of which directory
        // config and tenant were asked for.
        log.info("Trying to get the directory sync profile directory config {} for tenant: {}", directoryConfigId, tenantId);
        // Unlike the update handler, nothing is moved onto the executor here. The service future
        // is chained directly, and the result mapping and response write run on whichever thread
        // completes it. Failures go through the same three 404 mappings as the update handler.
        return ldapDirectorySyncProfileService.getDirectorySyncProfileByDirectoryConfigId(tenantId, directoryConfigId)
            .thenAccept(directorySyncInfoResult ->
                returnSuccessfulResponse(routingContext, ldapDirectorySyncProfileMapper.toLdapDirectorySyncProfileMedia(directorySyncInfoResult)))
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(LdapDirectoryConfigNotFoundException.class, Response.Status.NOT_FOUND)
                .withMapping(LdapSyncScheduleNotFoundException.class, Response.Status.NOT_FOUND)
                .withMapping(LdapDirectorySyncProfileNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    // Shared by both handlers so their successful responses use the same content type. It ends the
    // routing context itself, which is why the handlers' futures complete with no value.
    private void returnSuccessfulResponse(RoutingContext routingContext, LdapDirectorySyncProfileMedia media) {
        // The media object is set as the entity, and end sends the response on the given context.
        com.vmware.vidm.common.vertx.Response.ok()
            .type("application/vnd.vmware.vidm.usergroup.directory.sync.profile+json")
            .entity(media)
            .end(routingContext);
    }

}
