/*
 * Serves two HTTP endpoints for the roles held by groups in a tenant: one returns the roles of a
 * single group, and the other searches groups by a role filter, one page at a time. Both handlers
 * check the tenant through TenantManagementService first, then ask GroupRolesService for the data,
 * then write a JSON reply straight onto the Vert.x RoutingContext. Each handler returns a
 * CompletableFuture<Void> that completes once the reply, or a failure mapped to an HTTP status,
 * has been written, so the result travels through the routing context rather than the return
 * value. Search filters are converted by FilterGroupMapper before the service sees them.
 */
package com.vmware.vidm.accesscontrol.resource.subject;

import com.vmware.vidm.accesscontrol.GroupRolesService;
import com.vmware.vidm.accesscontrol.TenantManagementService;
import com.vmware.vidm.accesscontrol.exceptions.InvalidPageInfoException;
import com.vmware.vidm.accesscontrol.exceptions.InvalidSearchFilterException;
import com.vmware.vidm.accesscontrol.exceptions.TenantNotFoundException;
import com.vmware.vidm.accesscontrol.group.GroupRoleDetailsMedia;
import com.vmware.vidm.accesscontrol.group.GroupRolesList;
import com.vmware.vidm.accesscontrol.mapper.FilterGroupMapper;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.role.RoleSearchMedia;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.model.exceptions.group.GroupNotFoundException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Path("/acs/groups")
@Tag(name = "subjectRolesManagement", description = "Operations related to group roles")
@RolesAllowed({"system", "admin"})
@Validated
public class GroupRolesResource extends AbstractBaseResource {

    // Supplies the group and role data for both endpoints.
    private final GroupRolesService groupRolesService;
    // Converts the filters of a search body into the filter group the service takes; it is called
    // only when filters are present.
    private final FilterGroupMapper filterGroupMapper;
    // Both handlers call this first, so an unknown tenant stops the chain before any role lookup.
    private final TenantManagementService tenantManagementService;


    // This is the only constructor, so Spring injects all three collaborators through it.
    public GroupRolesResource(
            final GroupRolesService groupRolesService,
            final FilterGroupMapper filterGroupMapper,
            final TenantManagementService tenantManagementService
    ) {
        this.groupRolesService = groupRolesService;
        this.filterGroupMapper = filterGroupMapper;
        this.tenantManagementService = tenantManagementService;
    }

    @GET
    @Path("/{groupId}")
    @Produces("application/vnd.vmware.horizon.manager.accesscontrol.group.roles+json")
    @Operation(summary = "Retrieve roles assigned to a single group within a tenant",
            description = "This endpoint retrieves all roles assigned to a single group within a specific tenant.",
            security = @SecurityRequirement(name = "admin"))
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Roles successfully retrieved.", content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.group.roles+json", schema = @Schema(implementation = GroupRoleDetailsMedia.class))),
            @ApiResponse(responseCode = "404", description = "The tenant was not found.")
    })
    public CompletableFuture<Void> getGroupRoles(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(required = true, description = "The id of the group.") @PathParam("groupId") final UUID groupId
    ) {
        // The group lookup starts only after the tenant check completes normally. If either stage
        // fails, thenAccept is skipped and exceptionally maps GroupNotFoundException or
        // TenantNotFoundException to 404. Other exception types reach fail without a mapping from
        // this list.
        return tenantManagementService.ensureTenantExists(tenantId)
                .thenCompose(ignored -> groupRolesService.getGroupByIdWithRoles(tenantId, groupId))
                .thenAccept(groupRoleDetailsMedia -> com.vmware.vidm.common.vertx.Response
                        .create()
                        .status(Response.Status.OK)
                        .type("application/vnd.vmware.horizon.manager.accesscontrol.group.roles+json")
                        .entity(groupRoleDetailsMedia)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(GroupNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(TenantNotFoundException.class,Response.Status.NOT_FOUND)
                        ::fail);
    }


    @POST
    @Path("/search")
    @Consumes("application/vnd.vmware.horizon.manager.accesscontrol.roles.search+json")
    @Produces("application/vnd.vmware.horizon.manager.accesscontrol.group.roles.list+json")
    @Operation(
            summary = "Search groups by roles",
            description = "Searches groups based on the assigned roles.<br>" +
                    "Note: If no filters are provided, all group-role assignments in the tenant will be returned."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Groups successfully found based on roles", content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.group.roles.list+json", schema = @Schema(implementation = GroupRolesList.class))),
            @ApiResponse(responseCode = "400", description = "Request contains invalid information"),
            @ApiResponse(responseCode = "404", description = "The role or tenant was not found.")
    })
    public CompletableFuture<Void> searchGroupsByRoles(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(description = "The index of the page. Pages start with index 1.", example = "1", schema = @Schema(defaultValue = "1"))
            @QueryParam("pageNumber") @DefaultValue("1") final Integer pageNumber,
            @Parameter(description = "Number of results per page.", example = "50", schema = @Schema(defaultValue = "20"))
            @QueryParam("pageSize") @DefaultValue("20") final Integer pageSize,
            @Parameter(description = "Roles assigned to the groups for filtering", required = true)
            @Valid final RoleSearchMedia roleSearchMedia) {

        // pageNumber and pageSize fall back to 1 and 20 when the query omits them, so a request
        // with no query string asks for the first 20 results. thenComposeAsync starts the lookup
        // on the future's default async executor, not on the thread that finished the tenant
        // check. A null filters field skips the mapper and passes null to the service.
        // InvalidPageInfoException, InvalidSearchFilterException and IllegalArgumentException
        // become 400, and an unknown tenant becomes 404.
        return tenantManagementService.ensureTenantExists(tenantId)
                .thenApply(ignore ->  new PageInfo().withStart(pageNumber).withSize(pageSize))
                .thenComposeAsync(pageInfo -> groupRolesService.getGroupsWithRoles(
                        tenantId,
                        roleSearchMedia,
                        pageNumber,
                        pageSize,
                        roleSearchMedia.getFilters() != null
                                ? filterGroupMapper.toFilterGroup(roleSearchMedia.getFilters()): null
                ))
                .thenAccept(finalGroupRolesList -> com.vmware.vidm.common.vertx.Response.create()
                        .status(Response.Status.OK)
                        .type("application/vnd.vmware.horizon.manager.accesscontrol.group.roles.list+json")
                        .entity(finalGroupRolesList)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(InvalidPageInfoException.class,Response.Status.BAD_REQUEST)
                        .withMapping(InvalidSearchFilterException.class, Response.Status.BAD_REQUEST)
                        .withMapping(IllegalArgumentException.class,Response.Status.BAD_REQUEST)
                        .withMapping(TenantNotFoundException.class,Response.Status.NOT_FOUND)
                        ::fail);
    }
}
