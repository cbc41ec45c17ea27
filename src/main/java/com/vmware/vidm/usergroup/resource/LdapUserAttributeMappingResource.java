/*
 * Serves admin-only REST endpoints that read and replace the user attribute mappings of one LDAP
 * directory config within a tenant. Both endpoints chain CompletableFuture stages on the inherited
 * executor. They reach the mapping service through the tenant id and the path's directory config
 * id. They render results by pairing the stored mappings with the tenant's user attribute aliases
 * in a transformer. The update path first confirms that the directory config exists, converts the
 * request items in two mapper steps, writes them, and then reads the mappings back, so the reply
 * shows stored state. A missing directory config and an uninitialized tenant both end as 404
 * responses.
 */
package com.vmware.vidm.usergroup.resource;

import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.LdapUserAttributeMappingListMedia;
import com.vmware.vidm.usergroup.mapper.mapstruct.LdapUserAttributeMappingMapper;
import com.vmware.vidm.usergroup.model.business.AttributeMapping;
import com.vmware.vidm.usergroup.model.exceptions.attributedefinitions.TenantNotInitializedException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.service.AttributeDefinitionAliasService;
import com.vmware.vidm.usergroup.service.AttributeMappingServiceImpl;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectoryConfigService;
import com.vmware.vidm.usergroup.transformers.LdapUserAttributeMappingTransformer;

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
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Validated on the class, together with Valid on the PUT body, puts the request media under bean
 * validation. RolesAllowed on the class applies the admin role to every endpoint declared here.
 */
@Validated
@Component
@Path("/usergroup/directoryconfig/{directoryConfigId}/userattributemapping")
@RolesAllowed("admin")
@Tag(name = "userattributemapping", description = "Resource for managing UserAttributeMapping")
public class LdapUserAttributeMappingResource extends AbstractBaseResource {
    private static final Logger log = LoggerFactory.getLogger(LdapUserAttributeMappingResource.class);
    /**
     * Reads and writes the mappings; every read here passes the same false flag to
     * getAllByTenantIdAndDirectoryConfigId.
     */
    private final AttributeMappingServiceImpl attributeMappingService;
    /**
     * Turns request items into domain mappings in two chained steps; the first step attaches the
     * directory config id to the items.
     */
    private final LdapUserAttributeMappingMapper ldapUserAttributeMappingMapper;
    /**
     * Used only by the update endpoint, to confirm that the directory config exists before any
     * mapping is written.
     */
    private final LdapDirectoryConfigService ldapDirectoryConfigService;
    private final AttributeDefinitionAliasService attributeDefinitionAliasService;
    /**
     * Builds response media from mappings plus the tenant's aliases, and is shared by both
     * endpoints through buildLdapUserAttributeMappingMediaList.
     */
    private final LdapUserAttributeMappingTransformer ldapUserAttributeMappingTransformer;

    /**
     * Spring supplies all five collaborators through this single constructor, and each is held in
     * a final field.
     */
    public LdapUserAttributeMappingResource(
            final AttributeMappingServiceImpl attributeMappingService,
            final LdapUserAttributeMappingMapper ldapUserAttributeMappingMapper,
            final LdapDirectoryConfigService ldapDirectoryConfigService,
            final AttributeDefinitionAliasService attributeDefinitionAliasService,
            final LdapUserAttributeMappingTransformer ldapUserAttributeMappingTransformer) {
        this.attributeMappingService = attributeMappingService;
        this.ldapUserAttributeMappingMapper = ldapUserAttributeMappingMapper;
        this.ldapDirectoryConfigService = ldapDirectoryConfigService;
        this.attributeDefinitionAliasService = attributeDefinitionAliasService;
        this.ldapUserAttributeMappingTransformer = ldapUserAttributeMappingTransformer;
    }

    @GET
    @Produces("application/vnd.vmware.vidm.usergroup.ldapuserattributemappinglist+json")
    @Operation(summary = "Get all user attribute mappings.",
            description = "This endpoint is responsible for fetching all user attribute mappings "
                    + "which are used during the sync process between an LDAP server and the Identity Broker.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Returns all user attribute mappings",
                    content = @Content(schema = @Schema(implementation = LdapUserAttributeMappingListMedia.class))),
            @ApiResponse(responseCode = "404", description = "Tenant is not initialized."),
    })
    public CompletableFuture<Void> getUserAttributeMapping(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(required = true, description = "Directory Config id.")
            @PathParam("directoryConfigId")
            final UUID directoryConfigId) {
        // Every stage after the service future runs on the executor. A failure in the read or
        // while building the response skips straight to exceptionally. There,
        // LdapDirectoryConfigNotFoundException and TenantNotInitializedException both become 404,
        // and any other exception reaches fail without a specific mapping.
        return attributeMappingService.getAllByTenantIdAndDirectoryConfigId(tenantId, directoryConfigId, false)
                .thenAcceptAsync(userAttributeMapping -> com.vmware.vidm.common.vertx.Response.ok()
                        .entity(buildLdapUserAttributeMappingMediaList(userAttributeMapping, tenantId))
                        .type("application/vnd.vmware.vidm.usergroup.ldapuserattributemappinglist+json")
                        .end(routingContext), executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(LdapDirectoryConfigNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(TenantNotInitializedException.class, Response.Status.NOT_FOUND)::fail);
    }

    @PUT
    @Consumes("application/vnd.vmware.vidm.usergroup.ldapuserattributemappinglist+json")
    @Produces("application/vnd.vmware.vidm.usergroup.ldapuserattributemappinglist+json")
    @Operation(summary = "Update user attribute mappings",
            description = "This endpoint is responsible for creating or updating (upsert) all user attribute mappings.")
    @RequestBody(required = true,
            content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.ldapuserattributemappinglist+json",
                    schema = @Schema(implementation = LdapUserAttributeMappingListMedia.class)))
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Returns all user attribute mappings after update",
                    content = @Content(schema = @Schema(implementation = LdapUserAttributeMappingListMedia.class))),
            @ApiResponse(responseCode = "400", description = "Request contains invalid information"),
            @ApiResponse(responseCode = "404", description = "Tenant is not initialized.")
    })
    public CompletableFuture<Void> updateLdapUserAttributeMappings(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true, required = true) @TenantId final String tenantId,
            @Parameter(required = true, description = "Directory Config id.")
            @PathParam("directoryConfigId")
            final UUID directoryConfigId,
            @Valid final LdapUserAttributeMappingListMedia ldapUserAttributeMappingListMedia) {
        // Logged before any lookup, so the line appears even when the directory config turns out
        // to be missing.
        log.info("Creating Attribute Mapping with tenant id {}, directory config id {}", tenantId, directoryConfigId);
        // An empty Optional from the config lookup throws LdapDirectoryConfigNotFoundException
        // inside the first stage. That skips mapping, writing and re-reading, and ends in a 404.
        // The mapper receives the id taken from the fetched config, while the service calls use
        // the path directoryConfigId. The final getAll call makes the response show what the store
        // holds after the update, not an echo of the request items.
        return ldapDirectoryConfigService.get(tenantId, directoryConfigId)
                .thenApplyAsync(directoryConfigOptional -> directoryConfigOptional.orElseThrow(
                        () -> LdapDirectoryConfigNotFoundException.withId(String.valueOf(directoryConfigId))), executor)
                .thenApplyAsync(ldapDirectoryConfig -> ldapUserAttributeMappingMapper
                        .toUserAttributeMappingListWithDirectoryConfigId(ldapUserAttributeMappingListMedia.getItems(), ldapDirectoryConfig.getId()), executor)
                .thenApplyAsync(ldapUserAttributeMappingMapper::toUserAttributeMappingList, executor)
                .thenComposeAsync(attributeMappings -> attributeMappingService
                        .updateByTenantIdAndDirectoryConfigId(tenantId, directoryConfigId, attributeMappings), executor)
                .thenComposeAsync(ignored -> attributeMappingService
                        .getAllByTenantIdAndDirectoryConfigId(tenantId, directoryConfigId, false), executor)
                .thenAcceptAsync(attributeMappingsAfterUpdate -> com.vmware.vidm.common.vertx.Response.ok()
                        .entity(buildLdapUserAttributeMappingMediaList(attributeMappingsAfterUpdate, tenantId))
                        .end(routingContext), executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(LdapDirectoryConfigNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(TenantNotInitializedException.class, Response.Status.NOT_FOUND)::fail);
    }

    /**
     * Looks up the tenant's user attribute aliases on every call and passes them, with the
     * mappings, to the transformer. Both endpoints call it inside their async response stage, so
     * the alias lookup runs on an executor thread.
     */
    private LdapUserAttributeMappingListMedia buildLdapUserAttributeMappingMediaList(
            final List<AttributeMapping> attributeMappings,
            final String tenantId) {

        return ldapUserAttributeMappingTransformer.transformToLdapUserAttributeMappingMedia(attributeMappings, attributeDefinitionAliasService.getUserAttributeAliases(tenantId));
    }
}
