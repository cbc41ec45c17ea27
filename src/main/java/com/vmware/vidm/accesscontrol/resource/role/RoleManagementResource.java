/*
 * Serves a tenant's custom roles over HTTP under /acs/roles: create, fetch one by name, list a
 * page, patch, replace and delete. Each handler assembles an asynchronous chain that confirms the
 * tenant, turns the request media into a Role whose tenant id comes from the request context,
 * calls RoleService, maps the result back to media, and writes the response straight onto the
 * Vert.x RoutingContext. Failures in the chain are turned into HTTP statuses by matching exception
 * classes. Role names taken from the path are lowercased before they reach the service. The only
 * state is the three injected collaborators and the executor inherited from the base resource.
 */
package com.vmware.vidm.accesscontrol.resource.role;

import com.vmware.vidm.accesscontrol.RoleService;
import com.vmware.vidm.accesscontrol.TenantManagementService;
import com.vmware.vidm.accesscontrol.exceptions.InvalidPageInfoException;
import com.vmware.vidm.accesscontrol.exceptions.InvalidRoleException;
import com.vmware.vidm.accesscontrol.exceptions.RoleAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.RoleHasActiveAssignmentsException;
import com.vmware.vidm.accesscontrol.exceptions.RoleNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.TenantNotFoundException;
import com.vmware.vidm.accesscontrol.mapper.RoleMapper;
import com.vmware.vidm.accesscontrol.model.Role;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.role.RoleMedia;
import com.vmware.vidm.accesscontrol.role.RoleMediaList;
import com.vmware.vidm.accesscontrol.role.RoleReplaceMedia;
import com.vmware.vidm.accesscontrol.role.RoleUpdateMedia;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.vertx.annotations.TenantId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Profile("authz")
@Component
@Path("/acs/roles")
@Tag(name = "rolesManagement", description = "Operations related to custom roles")
@Validated
public class RoleManagementResource extends AbstractBaseResource {

	/**
	 * Does every role read and write. This resource only wraps its calls with the tenant check,
	 * name lowercasing where a path name exists, and exception to status mapping.
	 */
	private final RoleService roleService;

	/**
	 * Converts in both directions between the request and response media types and the Role model.
	 * This includes the two sub-role lists for PATCH and the element list of a page for the
	 * listing endpoint.
	 */
	private final RoleMapper roleMapper;
	/**
	 * Used only through ensureTenantExists, which opens every chain in this class. Each handler
	 * maps its TenantNotFoundException to 404.
	 */
	private final TenantManagementService tenantManagementService;

	/**
	 * Spring supplies the three collaborators through this constructor. They are kept in final
	 * fields and shared by every request the component serves, so a handler keeps its per-request
	 * data in local variables and lambdas and never in fields.
	 */
	public RoleManagementResource(final RoleService roleService,
			final RoleMapper roleMapper,
			final TenantManagementService tenantManagementService) {
		this.roleService = roleService;
		this.roleMapper = roleMapper;
		this.tenantManagementService = tenantManagementService;
	}

	/**
	 * Creating a role needs the system or admin role. A name that already exists answers 409, and
	 * an invalid role or sub-role answers 400.
	 */
	@POST
	@Consumes("application/vnd.vmware.horizon.manager.accesscontrol.roles+json")
	@Produces("application/vnd.vmware.horizon.manager.accesscontrol.roles+json")
	@RolesAllowed({"system", "admin"})
	@Operation(summary = "Create a new custom role", description = "This endpoint is responsible for creating a custom role.")
	@RequestBody(required = true, content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.roles+json",
			schema = @Schema(implementation = RoleMedia.class)))
	@ApiResponses({@ApiResponse(responseCode = "201", description = "The custom role was successfully created.",
			content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.roles+json", schema = @Schema(implementation = RoleMedia.class))),
			@ApiResponse(responseCode = "400", description = "Request contains invalid information or invalid role type or invalid sub-role/s."),
			@ApiResponse(responseCode = "404", description = "The tenant was not found."),
			@ApiResponse(responseCode = "409", description = "The custom role is already exist.")})
	public CompletableFuture<Void> createRole(
		@Parameter(hidden = true) final RoutingContext routingContext,
		@Parameter(hidden = true) @TenantId String tenantId,
		@Parameter(description = "The custom role information", required = true) @Valid @NotNull final RoleMedia roleMedia) {
		// Every endpoint checks the tenant first, so a missing tenant gives 404 before the body is
		// mapped or any role is touched. The tenant id is set from the request context after
		// mapping, so the body cannot choose the tenant.
		return tenantManagementService.ensureTenantExists(tenantId)
			.thenApply(ignored -> roleMapper.toRole(roleMedia).withTenantId(tenantId))
			.thenCompose(roleService::createCustomRole)
			.thenApply(roleMapper::toRoleMedia)
			.thenAccept(createdRoleMedia -> com.vmware.vidm.common.vertx.Response.create()
				.status(Response.Status.CREATED)
				.type("application/vnd.vmware.horizon.manager.accesscontrol.roles+json")
				.entity(createdRoleMedia)
				.end(routingContext))
			.exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
				.withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)
				.withMapping(RoleAlreadyExistsException.class, Response.Status.CONFLICT)
				.withMapping(InvalidRoleException.class, Response.Status.BAD_REQUEST)::fail);
	}

	/**
	 * Reads are open to any caller through PermitAll, while every write needs the system or admin
	 * role.
	 */
	@GET
	@Path("/{roleName}")
	@Produces("application/vnd.vmware.horizon.manager.accesscontrol.roles+json")
	@PermitAll
	@Operation(summary = "Fetch a custom role", description = "This endpoint is responsible for fetching a custom role.")
	@ApiResponses({@ApiResponse(responseCode = "200", description = "The custom role was fetched successfully.",
			content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.roles+json", schema = @Schema(implementation = RoleMedia.class))),
			@ApiResponse(responseCode = "404", description = "The tenant or role was not found.")})
	public CompletableFuture<Void> getRoleByName(
		@Parameter(hidden = true) final RoutingContext routingContext,
		@Parameter(hidden = true) @TenantId String tenantId,
		@Parameter(required = true, description = "The name of the custom role.") @PathParam("roleName") String roleName) {
		// The name is lowercased before the lookup, so "Admins" and "admins" reach the same role.
		// A missing tenant and a missing role both answer 404, so the status alone does not tell
		// them apart.
		return tenantManagementService.ensureTenantExists(tenantId)
			.thenCompose(ignored -> roleService.getRoleByName(tenantId, roleName.toLowerCase()))
			.thenApply(roleMapper::toRoleMedia)
			.thenAccept(roleMedia -> com.vmware.vidm.common.vertx.Response.create().status(Response.Status.OK).type("application/vnd.vmware.horizon.manager.accesscontrol.roles+json").entity(roleMedia).end(routingContext))
			.exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
				.withMapping(RoleNotFoundException.class, Response.Status.NOT_FOUND)
				.withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)::fail);
	}

	/**
	 * Start index 1 is the first page, and the page size sets how many roles each page holds.
	 */
	@GET
	@Produces("application/vnd.vmware.horizon.manager.accesscontrol.roles.list+json")
	@PermitAll
	@Operation(summary = "Returns list of custom roles", description = "This endpoint is responsible for fetching a list of custom roles.")
	@ApiResponses({@ApiResponse(responseCode = "200", description = "The custom role was fetched successfully.",
			content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.roles.list+json", schema = @Schema(implementation = RoleMediaList.class))),
			@ApiResponse(responseCode = "404", description = "The tenant was not found.")})
	public CompletableFuture<Void> getAllRoles(
		@Parameter(hidden = true) final RoutingContext routingContext,
		@Parameter(description = "The index of the page. Pages start with index 1.", example = "1", schema = @Schema(defaultValue = "1"))
		@QueryParam("start_index") @DefaultValue("1") Integer startIndex,
		@Parameter(description = "Number of results per page.", example = "50", schema = @Schema(defaultValue = "20"))
		@QueryParam("page_size") @DefaultValue("20") Integer pageSize,
		@Parameter(hidden = true) @TenantId String tenantId) {
		// The role query runs on the inherited executor, not on the thread that finished the
		// tenant check. Paging defaults to start index 1 and 20 per page. An
		// InvalidPageInfoException raised anywhere in this chain answers 400.
		return tenantManagementService.ensureTenantExists(tenantId)
			.thenApply(ignored -> new PageInfo().withStart(startIndex).withSize(pageSize))
			.thenComposeAsync(pageInfo -> roleService.getRoles(tenantId, Optional.of(pageInfo)), executor)
			.thenApply(rolesPage -> {
				// Only the roles on the current page are converted to media. The total count, page
				// count, page number and page size are read from the page object itself, so a page
				// with no elements still reports the totals the service returned.
				List<RoleMedia> mediaList = roleMapper.toMediaList(rolesPage.getElements());
				// The total element count is narrowed to int for the list media. The page links
				// are built from a literal copy of the class path, so this string must change
				// whenever @Path on the class changes.
				return new RoleMediaList().withTotalCount((int) rolesPage.getTotalElements())
					.withTotalPages(rolesPage.getTotalPages())
					.withPageNumber(rolesPage.getPageNumber())
					.withPageSize(rolesPage.getPageSize())
					.buildUris("/acs/roles")
					.withItems(mediaList);
			})
			.thenAccept(roleMedia -> com.vmware.vidm.common.vertx.Response.create().status(Response.Status.OK).type("application/vnd.vmware.horizon.manager.accesscontrol.roles.list+json").entity(roleMedia).end(routingContext))
			.exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
				.withMapping(InvalidPageInfoException.class, Response.Status.BAD_REQUEST)
				.withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)::fail);
	}

	/**
	 * Applies a partial update to one role through patchCustomRoleByName. Unlike PUT, it builds
	 * the role and both sub-role lists before the future chain starts. The role is named by the
	 * lowercased path name and tagged with the request tenant, whatever the body held. An invalid
	 * role answers 400, and a missing role or tenant answers 404.
	 */
	@PATCH
	@Path("/{roleName}")
	@Consumes("application/vnd.vmware.horizon.manager.accesscontrol.roles+json")
	@Produces("application/vnd.vmware.horizon.manager.accesscontrol.roles+json")
	@RolesAllowed({"system", "admin"})
	@Operation(summary = "Partially update a custom role", description = "Updates specific fields of the custom role identified by its role ID. Only the provided fields will be updated.<br>" +
			"Note: Only the fields of the custom role can be updated. Modifying the fields of component roles is not allowed.")
	@RequestBody(required = true, content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.roles+json",
			schema = @Schema(implementation = RoleUpdateMedia.class)))
	@ApiResponses({@ApiResponse(responseCode = "200", description = "The custom role was successfully updated.",
			content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.roles+json", schema = @Schema(implementation = RoleMedia.class))),
			@ApiResponse(responseCode = "400", description = "Request contains invalid information or invalid role type or invalid sub-role/s."),
			@ApiResponse(responseCode = "404", description = "The role or tenant was not found.")})
	public CompletableFuture<Void> patchRoleByName(
		@Parameter(hidden = true) final RoutingContext routingContext,
		@Parameter(hidden = true) @TenantId String tenantId,
		@Parameter(required = true, description = "The name of the custom role to update partially.")
		@PathParam("roleName") String roleName,
		@Parameter(description = "The custom role information", required = true) @Valid @NotNull final RoleUpdateMedia roleUpdateMedia) {
		// These mappings run before the future chain starts. An exception from the mapper is
		// thrown out of this method directly, skips the status mapping below, and occurs even when
		// the tenant does not exist.
		Role roleToPatch = roleMapper.toRole(roleUpdateMedia)
			.withRoleName(roleName.toLowerCase())
			.withTenantId(tenantId);
		// Sub-roles to add and sub-roles to remove are mapped into separate lists and handed to
		// the service next to the patched role.
		List<Role> subRolesToAddMedia = roleMapper.toSubRoleList(roleUpdateMedia.getAddSubRoles());
		// Removals go through toSubRoleRemovalList, not through toSubRoleList, which handles
		// additions. If the shape of one of these lists changes, change the matching mapper
		// method.
		List<Role> subRolesToRemoveMedia = roleMapper.toSubRoleRemovalList(roleUpdateMedia.getRemoveSubRoles());
		// The lambda captures the three prepared values. They reach patchCustomRoleByName only
		// after the tenant check succeeds, so the service is never called for a missing tenant.
		return tenantManagementService.ensureTenantExists(tenantId)
			.thenCompose(ignored -> roleService.patchCustomRoleByName(roleToPatch, subRolesToAddMedia, subRolesToRemoveMedia))
			.thenApply(roleMapper::toRoleMedia)
			.thenAccept(roleMedia -> com.vmware.vidm.common.vertx.Response.create().status(Response.Status.OK).type("application/vnd.vmware.horizon.manager.accesscontrol.roles+json").entity(roleMedia).end(routingContext))
			.exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
				.withMapping(InvalidRoleException.class, Response.Status.BAD_REQUEST)
				.withMapping(RoleNotFoundException.class, Response.Status.NOT_FOUND)
				.withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)::fail);
	}

	/**
	 * Replaces a role in full through replaceCustomRole. Here the body is mapped inside the chain,
	 * after the tenant check. For example, take a PUT to /acs/roles/Editors whose mapped body
	 * yields the name viewers. withRoleName overwrites that name with editors, and withTenantId
	 * sets the request tenant, so the path alone decides which role is replaced. The response
	 * carries the role the service returns, mapped back to media, with status 200.
	 */
	@PUT
	@Path("/{roleName}")
	@Consumes("application/vnd.vmware.horizon.manager.accesscontrol.roles+json")
	@Produces("application/vnd.vmware.horizon.manager.accesscontrol.roles+json")
	@RolesAllowed({"system", "admin"})
	@Operation(summary = "Update a custom role", description = "Replaces the existing custom role identified by its role ID with the provided role data.")
	@RequestBody(required = true, content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.roles+json",
			schema = @Schema(implementation = RoleReplaceMedia.class)))
	@ApiResponses({@ApiResponse(responseCode = "200", description = "The custom role was successfully updated.",
			content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.roles+json", schema = @Schema(implementation = RoleMedia.class))),
			@ApiResponse(responseCode = "400", description = "Request contains invalid information or invalid role type or invalid sub-role/s."),
			@ApiResponse(responseCode = "404", description = "The role or tenant was not found.")})
	public CompletableFuture<Void> updateRoleByName(
		@Parameter(hidden = true) final RoutingContext routingContext,
		@Parameter(hidden = true) @TenantId String tenantId,
		@Parameter(required = true, description = "The name of the custom role to fully replace.")
		@PathParam("roleName") String roleName,
		@Parameter(description = "The custom role information", required = true) @Valid @NotNull final RoleReplaceMedia roleReplaceMedia) {
		// The lowercased path name is set after mapping, so it replaces whatever name the mapper
		// produced from the body. Mapping runs inside the chain, so mapper failures still go
		// through the status mapping.
		return tenantManagementService.ensureTenantExists(tenantId)
			.thenApply(ignored -> roleMapper.toRole(roleReplaceMedia).withRoleName(roleName.toLowerCase()).withTenantId(tenantId))
			.thenCompose(roleService::replaceCustomRole)
			.thenApply(roleMapper::toRoleMedia)
			.thenAccept(updatedRole -> com.vmware.vidm.common.vertx.Response.create().status(Response.Status.OK).type("application/vnd.vmware.horizon.manager.accesscontrol.roles+json").entity(updatedRole).end(routingContext))
			.exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
				.withMapping(InvalidRoleException.class, Response.Status.BAD_REQUEST)
				.withMapping(RoleNotFoundException.class, Response.Status.NOT_FOUND)
				.withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)::fail);
	}

	/**
	 * Deletes the role named by the lowercased path name. deleteCustomRole takes the name first
	 * and the tenant id second, the reverse of the order getRoleByName uses. Keep that order when
	 * either call is edited. A role that is still assigned, a missing role, and a missing tenant
	 * each get their own mapping. A successful deletion answers 204 through the same response
	 * builder the other handlers use.
	 */
	@DELETE
	@Path("/{roleName}")
	@RolesAllowed({"system", "admin"})
	@Operation(summary = "Delete a custom role", description = "This endpoint is responsible for deleting a custom role identified by its role name.")
	@ApiResponses({@ApiResponse(responseCode = "204", description = "The custom role was successfully deleted."),
			@ApiResponse(responseCode = "400", description = "The custom role has active assignments."),
			@ApiResponse(responseCode = "404", description = "The role or tenant was not found.") })
	public CompletableFuture<Void> deleteRoleByName(
		@Parameter(hidden = true) final RoutingContext routingContext,
		@Parameter(hidden = true) @TenantId String tenantId,
		@Parameter(required = true, description = "The name of the role to delete")
		@PathParam("roleName") String roleName) {
		// Deleting a role that still has active assignments is refused with 400 rather than 409.
		// Success answers 204.
		return tenantManagementService.ensureTenantExists(tenantId)
			.thenCompose(ignored -> roleService.deleteCustomRole(roleName.toLowerCase(), tenantId))
			.thenAccept(updatedRole -> com.vmware.vidm.common.vertx.Response.create().status(Response.Status.NO_CONTENT).type("application/vnd.vmware.horizon.manager.accesscontrol.roles+json").entity(updatedRole).end(routingContext))
			.exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
				.withMapping(RoleHasActiveAssignmentsException.class, Response.Status.BAD_REQUEST)
				.withMapping(RoleNotFoundException.class, Response.Status.NOT_FOUND)
				.withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)::fail);
	}

}
