/*
 * Offers one admin-only POST endpoint that searches an LDAP directory for groups under a given
 * directory configuration. The handler folds the path id, the optional groupName and
 * thresholdLimit query parameters, the query body and the tenant into one query object on the
 * executor. It passes that object to the group service, maps the returned groups to media and
 * writes them with the group-list media type. Failures become HTTP statuses by exception type: a
 * missing configuration gives 404, threshold, missing-parameter and search errors give 400, and
 * directory communication failures give 500.
 */
package com.vmware.vidm.usergroup.resource.broker.connector.group;

import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.dirsynclib.exception.DirectoryCommunicationFailureException;
import com.vmware.vidm.usergroup.broker.connector.group.LdapGroupQueryMedia;
import com.vmware.vidm.usergroup.broker.connector.group.LdapGroupsMedia;
import com.vmware.vidm.usergroup.mapper.mapstruct.LdapGroupMapper;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.group.LdapGroupRequiredRequestParamException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.group.LdapGroupSearchException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.group.LdapGroupThresholdLimitException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.service.broker.connector.group.LdapGroupService;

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
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Validated
@Path("/usergroup/ldap/configurations/{directoryConfigId}/grouplookup")
@RolesAllowed("admin")
@Tags({
        @Tag(name = "ldapConnector", description = "Identity Broker API for LDAP connector operations"),
        @Tag(name = "groupsLookup", description = "The resource that fetches the groups from Ldap directory.")
        })
public class LdapGroupsResource extends AbstractBaseResource {
    // Logger for lookup requests; each request is logged with its configuration id and group name
    // before any work starts.
    private static final Logger log = LoggerFactory.getLogger(LdapGroupsResource.class);

    private final LdapGroupService ldapGroupService;
    private final LdapGroupMapper ldapGroupMapper;

    // The qualifier binds the injected service to the bean named ADLdapGroupServiceImpl, so every
    // lookup through this resource goes to that implementation.
    public LdapGroupsResource(@Qualifier("ADLdapGroupServiceImpl") final LdapGroupService ldapGroupService,
                              final LdapGroupMapper ldapGroupMapper) {
        this.ldapGroupService = ldapGroupService;
        this.ldapGroupMapper = ldapGroupMapper;
    }

    // The lookup criteria travel in a POST body. Per the documented 200 response, success does not
    // mean the requested group DN or name was valid. No @Produces is declared; the response type
    // is set in returnSuccessfulResponse.
    @POST
    @Consumes("application/vnd.vmware.vidm.usergroup.ldapgroupquery+json")
    @Operation(summary = "Endpoint to get groups from Ldap directory")
    @RequestBody(required = true, content = @Content(schema = @Schema(implementation = LdapGroupQueryMedia.class)))
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Successful. Group DN or name can be valid or invalid.", content = @Content(schema = @Schema(implementation = LdapGroupsMedia.class))),
            @ApiResponse(responseCode = "404", description = "The Ldap directory configuration not found"),
            @ApiResponse(responseCode = "400", description = "Invalid request"),
            @ApiResponse(responseCode = "500", description = "Unexpected error")
    })
    public CompletableFuture<Void> getGroups(@PathParam("directoryConfigId") UUID directoryConfigId,
                                             @DefaultValue("") @QueryParam("groupName") String groupName,
                                             @DefaultValue("1000") @QueryParam("thresholdLimit") Integer thresholdLimit,
                                             @Nonnull @Valid final LdapGroupQueryMedia groupQueryMedia,
                                             @Parameter(hidden = true) RoutingContext routingContext,
                                             @Parameter(hidden = true) @TenantId String tenantId) {
        // groupName may be logged as an empty string, because an absent query parameter defaults
        // to "".
        log.info("Trying to get groups from Ldap directory with dirConfigId {} and groupName {}", directoryConfigId, groupName);
        // With no query parameters, a request is mapped with groupName "" and thresholdLimit 1000.
        // Mapping runs inside supplyAsync, so limit, required-parameter or search exceptions from
        // the mapper or the service arrive as a failed future and are mapped to 400. A
        // DirectoryCommunicationFailureException is mapped to 500 and a missing configuration to
        // 404.
        return CompletableFuture.supplyAsync(
                () -> ldapGroupMapper.toLdapGroupQuery(groupQueryMedia, directoryConfigId, groupName, thresholdLimit, tenantId), executor)
                .thenCompose(ldapGroupService::getGroups)
                .thenAccept(groupsResult -> returnSuccessfulResponse(routingContext, ldapGroupMapper.toLdapGroupsMedia(groupsResult)))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(LdapDirectoryConfigNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(LdapGroupThresholdLimitException.class, Response.Status.BAD_REQUEST)
                        .withMapping(LdapGroupRequiredRequestParamException.class, Response.Status.BAD_REQUEST)
                        .withMapping(LdapGroupSearchException.class, Response.Status.BAD_REQUEST)
                        .withMapping(DirectoryCommunicationFailureException.class, Response.Status.INTERNAL_SERVER_ERROR)::fail);
    }

    // Ends the request with status 200 and the group-list media type, which differs from the query
    // media type the endpoint consumes.
    private void returnSuccessfulResponse(RoutingContext routingContext, LdapGroupsMedia media) {
        com.vmware.vidm.common.vertx.Response.ok()
                .type("application/vnd.vmware.vidm.usergroup.ldapgroups+json")
                .entity(media)
                .end(routingContext);
    }
}
