/*
 * Exposes admin-only REST endpoints that read and replace the group collection stored in the LDAP
 * directory sync profile of one directory configuration, keyed by the directoryConfigId path
 * segment and the caller's tenant. The PUT handler maps the request body to a domain object on the
 * executor, hands it to the sync-info service, maps the service's result back to media and writes
 * it. The GET handler asks the service directly and writes the mapped result the same way. Both
 * handlers send a missing directory configuration or sync profile to 404 through the shared
 * failure builder, and both return a future that completes once the response has been ended on the
 * routing context.
 */
package com.vmware.vidm.usergroup.resource.broker.connector.group;

import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.broker.connector.group.LdapGroupSyncInfoMedia;
import com.vmware.vidm.usergroup.mapper.mapstruct.LdapGroupSyncInfoMapper;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectorySyncProfileNotFoundException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.service.broker.connector.group.LdapGroupSyncInfoService;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Every handler below shares the directoryConfigId path template and requires the admin role.
 */
@Validated
@Component
@Path("/usergroup/ldap/sync/{directoryConfigId}/profile/groupinfo")
@RolesAllowed("admin")
@Tags({
        @Tag(name = "ldapConnector", description = "Identity Broker API for LDAP connector operations"),
        @Tag(name = "groupsInfo", description = "Endpoints for retrieving and updating group information.")
})
public class LdapGroupSyncInfoResource extends AbstractBaseResource {

    private static final Logger log = LoggerFactory.getLogger(LdapGroupSyncInfoResource.class);
    // Converts in both directions between the wire media and the domain sync-info object: media to
    // domain on the PUT request path, domain to media on the response path of both handlers.
    private final LdapGroupSyncInfoMapper ldapGroupSyncInfoMapper;
    private final LdapGroupSyncInfoService ldapGroupSyncInfoService;

    // Constructor injection; both collaborators are final and set once, so the resource holds no
    // mutable state of its own.
    @Autowired
    public LdapGroupSyncInfoResource(final LdapGroupSyncInfoMapper ldapGroupSyncInfoMapper,
                                     final LdapGroupSyncInfoService ldapGroupSyncInfoService) {
        this.ldapGroupSyncInfoMapper = ldapGroupSyncInfoMapper;
        this.ldapGroupSyncInfoService = ldapGroupSyncInfoService;
    }

    // Replaces the stored group collection and answers 200 with the collection the service reports
    // after the update, not with the request body as sent; the body is annotated @Nonnull and
    // @Valid and must use the sync-profile groups media type.
    @PUT
    @Consumes("application/vnd.vmware.vidm.usergroup.directory.sync.profile.groups+json")
    @Operation(
            summary = "Update the identity group collection from the directory sync profile",
            description = "This endpoint is responsible for updating the identity group collection saved in the LDAP directory sync "
                    + "profile."
    )
    @RequestBody(required = true, content = @Content(schema = @Schema(implementation = LdapGroupSyncInfoMedia.class)))
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "The group collection was successfully updated.", content = @Content(schema = @Schema(implementation =
                    LdapGroupSyncInfoMedia.class))),
            @ApiResponse(responseCode = "400", description = "Invalid request"),
            @ApiResponse(responseCode = "404", description = "The Ldap directory sync profile not found"),
            @ApiResponse(responseCode = "500", description = "Unexpected error")
    })
    public CompletableFuture<Void> updateGroupSyncInfo(@PathParam("directoryConfigId") UUID directoryConfigId,
                                                       @Nonnull @Valid final LdapGroupSyncInfoMedia ldapGroupSyncInfoMedia,
                                                       @Parameter(hidden = true) RoutingContext routingContext,
                                                       @Parameter(hidden = true) @TenantId String tenantId) {
        // Logs the tenant together with the configuration id, so the two can be told apart across
        // tenants.
        log.info(
                "Trying to update the group identity collection for LDAP directory config {} for tenant: {} ",
                directoryConfigId, tenantId);
        // Mapping runs inside supplyAsync on the executor, so a mapper exception becomes a failed
        // future and reaches exceptionally instead of escaping the method; thenCompose flattens
        // the service's own future. The response is written inside thenAccept, so the returned
        // future carries no value and only signals completion. Both not-found exception types map
        // to 404; any other failure goes to fail with no mapping of its own.
        return CompletableFuture.supplyAsync(() -> ldapGroupSyncInfoMapper.toLdapGroupSyncInfo(ldapGroupSyncInfoMedia, tenantId, directoryConfigId), executor)
                .thenCompose(ldapGroupSyncInfoService::updateLdapGroupSyncInfo)
                .thenAccept(updatedGroupsSyncInfo ->
                        returnSuccessfulResponse(routingContext, ldapGroupSyncInfoMapper.toLdapGroupSyncInfoMedia(updatedGroupsSyncInfo)))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(LdapDirectoryConfigNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(LdapDirectorySyncProfileNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    // Reads the group collection for this configuration and tenant and returns it in the same
    // media type the PUT consumes, so a fetched body has the same shape as a PUT body.
    @GET
    @Produces("application/vnd.vmware.vidm.usergroup.directory.sync.profile.groups+json")
    @Operation(
            summary = "Get all groups from the directory sync profile",
            description = "This endpoint is responsible for fetching all groups saved in the LDAP directory sync profile."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "The group collection was successfully fetched.", content = @Content(schema = @Schema(implementation =
                    LdapGroupSyncInfoMedia.class))),
            @ApiResponse(responseCode = "400", description = "Invalid request"),
            @ApiResponse(responseCode = "404", description = "The Ldap directory configuration not found"),
            @ApiResponse(responseCode = "500", description = "Unexpected error")
    })
    public CompletableFuture<Void> getAllGroupSyncInfo(@PathParam("directoryConfigId") UUID directoryConfigId,
                                                       @Parameter(hidden = true) RoutingContext routingContext,
                                                       @Parameter(hidden = true) @TenantId String tenantId) {
        log.info("Trying to get groups in db with directoryConfigId {} ", directoryConfigId);
        // Unlike the PUT handler, the service is called on the calling thread and its future is
        // used directly; failures carried by that future reach the same 404 mappings as the PUT
        // handler.
        return ldapGroupSyncInfoService.getLdapGroupSyncInfo(directoryConfigId, tenantId)
                .thenAccept(groupsSyncInfoResult ->
                        returnSuccessfulResponse(routingContext, ldapGroupSyncInfoMapper.toLdapGroupSyncInfoMedia(groupsSyncInfoResult)))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(LdapDirectoryConfigNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(LdapDirectorySyncProfileNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    // Ends the request with status 200, the sync-profile groups media type and the given body;
    // both handlers call this only from their success stage.
    private void returnSuccessfulResponse(RoutingContext routingContext, LdapGroupSyncInfoMedia media) {
        com.vmware.vidm.common.vertx.Response.ok()
                .type("application/vnd.vmware.vidm.usergroup.directory.sync.profile.groups+json")
                .entity(media)
                .end(routingContext);
    }
}
