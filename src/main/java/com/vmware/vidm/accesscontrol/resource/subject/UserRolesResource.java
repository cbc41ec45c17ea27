/*
 * Serves two asynchronous endpoints under /acs/users, open only to callers holding the system or
 * admin role: one reads the roles of a single user, the other pages through users matched by a
 * role search. Each handler follows the same chain: confirm the tenant exists, call
 * UserRolesService, write the result to the RoutingContext with a vendor media type, and turn
 * known exception types into HTTP statuses through the shared failure helper. The returned future
 * completes only after the response has been ended, or after failure handling has run.
 */
package com.vmware.vidm.accesscontrol.resource.subject;

import com.vmware.vidm.accesscontrol.TenantManagementService;
import com.vmware.vidm.accesscontrol.UserRolesService;
import com.vmware.vidm.accesscontrol.exceptions.InvalidPageInfoException;
import com.vmware.vidm.accesscontrol.exceptions.InvalidSearchFilterException;
import com.vmware.vidm.accesscontrol.exceptions.TenantNotFoundException;
import com.vmware.vidm.accesscontrol.mapper.FilterGroupMapper;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.role.RoleSearchMedia;
import com.vmware.vidm.accesscontrol.user.UserRoleDetailsMedia;
import com.vmware.vidm.accesscontrol.user.UserRolesList;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.model.exceptions.user.UserNotFoundException;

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
@Path("/acs/users")
@Tag(name = "subjectRolesManagement", description = "Operations related to user roles")
@RolesAllowed({"system", "admin"})
@Validated
public class UserRolesResource extends AbstractBaseResource {

    // Backs both endpoints: it loads one user with their roles, and it runs the paged role search.
    private final UserRolesService userRolesService;
    // Converts the filters in a RoleSearchMedia into the FilterGroup that the search service
    // takes. It is called only when filters are present.
    private final FilterGroupMapper filterGroupMapper;

    // Gates both handlers; when its future fails with TenantNotFoundException, the error reaches
    // exceptionally and becomes 404.
    private final TenantManagementService tenantManagementService;

    // Spring injects all three collaborators through this constructor, and each is held in a final
    // field.
    public UserRolesResource(final UserRolesService userRolesService,
                             final FilterGroupMapper filterGroupMapper,
                             final TenantManagementService tenantManagementService) {
        this.userRolesService = userRolesService;
        this.filterGroupMapper = filterGroupMapper;
        this.tenantManagementService = tenantManagementService;

    }


    // The user id comes from the path as a UUID; the tenant comes from the request through the
    // TenantId annotation rather than from a path segment.
    @GET
    @Path("/{userId}")
    @Produces("application/vnd.vmware.horizon.manager.accesscontrol.user.roles+json")
    @Operation(
            summary = "Retrieve roles assigned to a single user within a tenant",
            description = "This endpoint retrieves all roles assigned to a single user within a specific tenant.",
            security = @SecurityRequirement(name = "admin")
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Roles successfully retrieved.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.user.roles+json",
                            schema = @Schema(implementation = UserRoleDetailsMedia.class))
            ),
            @ApiResponse(responseCode = "404",
                    description = "The tenant was not found.")
    })
    public CompletableFuture<Void> getUserRoles(@Parameter(hidden = true) final RoutingContext routingContext,
                                                @Parameter(hidden = true) @TenantId final String tenantId,
                                                @Parameter(required = true,
                                                        description = "The id of the user.")
                                                @PathParam("userId") UUID userId) {
        // The user lookup sits inside thenCompose, so it runs only once the tenant check has
        // succeeded. A failure at either step skips the success stage and goes straight to
        // exceptionally. UserNotFoundException and TenantNotFoundException both map to 404; any
        // other exception type falls through to the failure helper's default handling.
        return tenantManagementService.ensureTenantExists(tenantId)
                .thenCompose(ignored -> userRolesService.getUserByIdWithRoles(tenantId, userId))
                .thenAccept(userRoleDetailsMedia -> com.vmware.vidm.common.vertx.Response.create()
                        .status(Response.Status.OK)
                        .type("application/vnd.vmware.horizon.manager.accesscontrol.user.roles+json")
                        .entity(userRoleDetailsMedia)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(UserNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)::fail);


    }

    // When pageNumber and pageSize are absent, JAX-RS supplies 1 and 20. The OpenAPI example of 50
    // for pageSize documents a sample value and does not change that default.
    @POST
    @Path("/search")
    @Consumes("application/vnd.vmware.horizon.manager.accesscontrol.roles.search+json")
    @Produces("application/vnd.vmware.horizon.manager.accesscontrol.user.roles.list+json")
    @Operation(
            summary = "Search users by roles",
            description = "Searches users based on the assigned roles. <br>Note: If no filters are provided, " +
                    "all user-role assignments in the tenant will be returned.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Users successfully found based on roles",
                    content = @Content(
                            mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.user.roles.list+json",
                            schema = @Schema(implementation = UserRolesList.class)
                    )
            ),
            @ApiResponse(responseCode = "400",
                    description = "Request contains invalid information"),
            @ApiResponse(responseCode = "404",
                    description = "The role or tenant was not found.")
    })
    public CompletableFuture<Void> searchUsersByRoles(@Parameter(hidden = true) final RoutingContext routingContext,
                                                      @Parameter(hidden = true) @TenantId final String tenantId,
                                                      @Parameter(description = "The number of the page. Pages start " +
                                                              "from 1.",
                                                              example = "1", schema = @Schema(defaultValue = "1"))
                                                  @QueryParam("pageNumber") @DefaultValue("1") Integer pageNumber,
                                                      @Parameter(description = "Number of results per page.",
                                                              example = "50", schema = @Schema(defaultValue = "20"))
                                                      @QueryParam("pageSize") @DefaultValue("20") Integer pageSize,
                                                      @Parameter(description = "Roles assigned to the users for filtering",
                                                              required = true)
                                                      @Valid RoleSearchMedia roleSearchMedia) {

        // The chain is: tenant check, then paging setup, then the search, then the response.
        // Page-info and search-filter validation failures map to 400, and a missing tenant maps to
        // 404. UserNotFoundException is not mapped here, so it falls through to the helper's
        // default handling.
        return tenantManagementService.ensureTenantExists(tenantId)
                .thenApply(ignored -> new PageInfo().withStart(pageNumber).withSize(pageSize))
                .thenComposeAsync(pageInfo -> {
                    // This runs through thenComposeAsync with no executor, so the mapper and the
                    // service call start on the default async executor. The raw pageNumber and
                    // pageSize go to the service unchanged (for example, ?pageNumber=2&pageSize=50
                    // passes 2 and 50). A body with null filters passes null, so the mapper never
                    // receives null.
                    return userRolesService.getUsersWithRoles(tenantId, roleSearchMedia, pageNumber, pageSize,
                            roleSearchMedia.getFilters() != null ?
                                    filterGroupMapper.toFilterGroup(roleSearchMedia.getFilters()) : null);
                })
                .thenAccept(finalUserRolesList ->
                                com.vmware.vidm.common.vertx.Response.create()
                                        .status(Response.Status.OK)
                                        .type("application/vnd.vmware.horizon.manager.accesscontrol.user.roles.list+json")
                                        .entity(finalUserRolesList)
                                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(InvalidPageInfoException.class, Response.Status.BAD_REQUEST)
                        .withMapping(InvalidSearchFilterException.class, Response.Status.BAD_REQUEST)
                        .withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

}
