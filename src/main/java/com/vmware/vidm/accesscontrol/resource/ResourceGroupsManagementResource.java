/*
 * Exposes tenant-scoped REST endpoints under /acs/resource-groups for creating, replacing,
 * reading, paging, deleting and searching resource groups. Every handler first confirms the tenant
 * exists through TenantManagementService. It then converts between request or response media and
 * domain objects with ResourceGroupMapper and hands the work to ResourceGroupService. Each handler
 * writes its HTTP response straight to the Vert.x RoutingContext inside its future chain, so the
 * returned CompletableFuture carries no value, and failures fall into a final exceptionally stage
 * that maps known exceptions to status codes. Class-level roles guard most endpoints, while the
 * search endpoint widens them.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.ResourceGroupService;
import com.vmware.vidm.accesscontrol.TenantManagementService;
import com.vmware.vidm.accesscontrol.exceptions.ResourceGroupAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.ResourceGroupNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.TenantNotFoundException;
import com.vmware.vidm.accesscontrol.mapper.ResourceGroupMapper;
import com.vmware.vidm.accesscontrol.resource.group.ResourceGroupList;
import com.vmware.vidm.accesscontrol.resource.group.ResourceGroupMedia;
import com.vmware.vidm.accesscontrol.resource.group.ResourceGroupSearchMedia;
import com.vmware.vidm.accesscontrol.resource.group.ResourceGroupSearchResponse;
import com.vmware.vidm.common.vertx.annotations.TenantId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.hibernate.validator.constraints.Range;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Path("/acs/resource-groups")
@Tag(name = "resourceGroupsManagement", description = "Operations related to resource group")
@RolesAllowed({"system", "admin"})
@Validated
public class ResourceGroupsManagementResource extends AbstractBaseResource {

    // These collaborators are set once by the constructor and shared by all requests; handlers
    // only read them, so no per-request state lives in the instance.
    private final ResourceGroupService resourceGroupService;
    private final ResourceGroupMapper resourceGroupMapper;
    private final TenantManagementService tenantManagementService;

    // Spring uses this single constructor to inject the three collaborators into the @Component.
    public ResourceGroupsManagementResource(final ResourceGroupService resourceGroupService,
                                            final ResourceGroupMapper resourceGroupMapper,
                                            final TenantManagementService tenantManagementService) {
        this.resourceGroupService = resourceGroupService;
        this.resourceGroupMapper = resourceGroupMapper;
        this.tenantManagementService = tenantManagementService;
    }

    // Creates a group from a body in the resource-group vendor media type; the OpenAPI annotations
    // below only document the contract, while the actual status codes are chosen in the method
    // body.
    @POST
    @Consumes("application/vnd.vmware.horizon.manager.accesscontrol.resource.groups+json")
    @Produces("application/vnd.vmware.horizon.manager.accesscontrol.resource.groups+json")
    @Operation(summary = "Create a new resource group",
            description = "This endpoint is responsible for creating a resource group.")
    @RequestBody(required = true, content = @Content(
            mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.resource.groups+json",
            schema = @Schema(implementation = ResourceGroupMedia.class)))
    @ApiResponses({
            // 201 is set explicitly on success, and 404 and 409 come from the exception mappings
            // at the end of the chain.
            @ApiResponse(
                    responseCode = "201",
                    description =  "The resource group was successfully created.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.resource.groups+json",
                            schema = @Schema(implementation = ResourceGroupMedia.class))),
            @ApiResponse(
                    responseCode = "400",
                    description = "Request contains invalid resource group name or invalid resources."),
            @ApiResponse(
                    responseCode = "404",
                    description = "The tenant was not found."),
            @ApiResponse(
                    responseCode = "409",
                    description = "The resource group is already exist.")
    })
    public CompletableFuture<Void> createResourceGroup(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(description = "The resource group information", required = true)
            @Valid ResourceGroupMedia resourceGroupMedia) {

        // Order matters: the tenant check runs first, so an unknown tenant fails with
        // TenantNotFoundException before the body is mapped or anything is stored. The tenant id
        // from the request context is stamped onto the domain object with withTenantId, so the new
        // group is created under the caller's tenant. The response body is the service's result
        // mapped back to media, not the request echoed back. ResourceGroupAlreadyExistsException
        // becomes 409, and other failures get the failure handler's default treatment.
        return tenantManagementService.ensureTenantExists(tenantId)
                .thenApply(ignored -> resourceGroupMapper.toResourceGroup(resourceGroupMedia).withTenantId(tenantId))
                .thenCompose(resourceGroupService::createResourceGroup)
                .thenApply(resourceGroupMapper::toResourceGroupMedia)
                .thenAccept(createdResourceGroup -> com.vmware.vidm.common.vertx.Response.create()
                        .status(Response.Status.CREATED)
                        .type("application/vnd.vmware.horizon.manager.accesscontrol.resource.groups+json")
                        .entity(createdResourceGroup)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(ResourceGroupAlreadyExistsException.class, Response.Status.CONFLICT)::fail);

    }

    // Replaces the whole group rather than patching fields; the body must pass the same @Valid
    // checks as on create.
    @PUT
    @Path("{id}")
    @Consumes("application/vnd.vmware.horizon.manager.accesscontrol.resource.groups+json")
    @Produces("application/vnd.vmware.horizon.manager.accesscontrol.resource.groups+json")
    @Operation(
            summary = "Update a resource group",
            description = "Replaces the existing resource group identified by its "
                    + "ID with the provided data."
    )
    @RequestBody(required = true, content = @Content(
            mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.resource.groups+json",
            schema = @Schema(implementation = ResourceGroupMedia.class)))
    @ApiResponses({
            // 200 comes from Response.ok() on success, and both 404 cases come from the mappings
            // in the exceptionally stage.
            @ApiResponse(
                    responseCode = "200",
                    description =  "The resource group was successfully updated.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.resource.groups+json",
                            schema = @Schema(implementation = ResourceGroupMedia.class))),
            @ApiResponse(
                    responseCode = "400",
                    description = "Request contains invalid invalid resource group name or invalid resources."),
            @ApiResponse(
                    responseCode = "404",
                    description = "The resource group or tenant was not found.")
    })
    public CompletableFuture<Void> updateResourceGroup(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = "The id of the resource group to fully replace.")
            @PathParam("id") String resourceGroupId,
            @Parameter(description = "The resource group information", required = true)
            @Valid ResourceGroupMedia resourceGroupMedia) {

        // The id from the path overrides any id in the body
        resourceGroupMedia.setId(resourceGroupId);

        // Same pipeline as create, but it calls updateResourceGroup and answers 200. A missing
        // tenant and a missing group both map to 404, so a client cannot tell them apart by status
        // code alone. Example: a PUT to /acs/resource-groups/g1 whose body carries id g2 updates
        // g1, because setId ran before toResourceGroup built the domain object.
        return tenantManagementService.ensureTenantExists(tenantId)
                .thenApply(ignored -> resourceGroupMapper.toResourceGroup(resourceGroupMedia).withTenantId(tenantId))
                .thenCompose(resourceGroupService::updateResourceGroup)
                .thenApply(resourceGroupMapper::toResourceGroupMedia)
                .thenAccept(updatedResourceGroup -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.horizon.manager.accesscontrol.resource.groups+json")
                        .entity(updatedResourceGroup)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(ResourceGroupNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    // Read-only lookup of a single group by path id; no request body is consumed.
    @GET
    @Path("{id}")
    @Produces("application/vnd.vmware.horizon.manager.accesscontrol.resource.groups+json")
    @Operation(summary = "Get a resource group by id", description = "Get a resource group by id.")
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description =  "Resource group retrieved successfully.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.resource.groups+json",
                            schema = @Schema(implementation = ResourceGroupMedia.class))),
            @ApiResponse(
                    responseCode = "404",
                    description = "The resource group or tenant was not found.")
    })
    public CompletableFuture<Void> getResourceGroupById(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = "The id of the resource group to retrieve.")
            @PathParam("id") String resourceGroupId) {

        // Both the tenant id and the group id are passed to the service. The fetched group, held
        // in the lambda parameter named createdResourceGroup, is mapped to media and returned with
        // 200. TenantNotFoundException and ResourceGroupNotFoundException both map to 404.
        return tenantManagementService.ensureTenantExists(tenantId)
                .thenCompose(ignored -> resourceGroupService.get(tenantId, resourceGroupId))
                .thenApply(resourceGroupMapper::toResourceGroupMedia)
                .thenAccept(createdResourceGroup -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.horizon.manager.accesscontrol.resource.groups+json")
                        .entity(createdResourceGroup)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(ResourceGroupNotFoundException.class, Response.Status.NOT_FOUND)::fail);

    }

    // Lists one page of the tenant's groups, using the list media type instead of the single-group
    // type the other endpoints produce.
    @GET
    @Produces("application/vnd.vmware.horizon.manager.accesscontrol.resource.group.list+json")
    @Operation(
            summary = "Get all resource groups",
            description = "This endpoint returns a list of all resource groups available for the tenant.",
            security = @SecurityRequirement(name = "admin")
    )
    @ApiResponses({
            // The chain maps only the tenant 404, so the documented 400 is not produced there; it
            // describes parameters outside the @Range limits.
            @ApiResponse(
                    responseCode = "200",
                    description =  "List of resource groups retrieved successfully.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.resource.group.list+json",
                            schema = @Schema(implementation = ResourceGroupList.class))),
            @ApiResponse(
                    responseCode = "400",
                    description = "Invalid starting index or page size."),
            @ApiResponse(
                    responseCode = "404",
                    description = "The tenant was not found.")
    })
    public CompletableFuture<Void> getAllResourceGroups(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Parameter(description = "The index of the page. Pages start with index 1.",
                    example = "1", schema = @Schema(defaultValue = "1"))
            @Range(min = 1, max = Integer.MAX_VALUE, message = "invalid.page.start.index")
            @QueryParam("startIndex") @DefaultValue("1") Integer startIndex,
            @Parameter(description = "Number of results per page.",
                    example = "50", schema = @Schema(defaultValue = "20"))
            @Range(min = 1, max = 1000, message = "invalid.page.size")
            @QueryParam("pageSize") @DefaultValue("20") Integer pageSize) {
        // Sorting is fixed to id ascending, compared case-insensitively, so ids that differ only
        // in letter case sort together. The query parameters are 1-based while PageRequest is
        // 0-based, hence startIndex - 1: startIndex=3 with pageSize=20 asks for zero-based page 2,
        // which is items 41 to 60 in sort order. @Range keeps startIndex at 1 or more and pageSize
        // between 1 and 1000, so the arguments to PageRequest.of stay within the ranges it
        // accepts.
        final Sort.Order sortOrder = new Sort.Order(Sort.Direction.ASC, "id").ignoreCase();
        // The API's page index is 1-based, PageRequest's is 0-based
        return tenantManagementService.ensureTenantExists(tenantId)
                .thenCompose(ignored -> resourceGroupService.getAll(tenantId,
                        PageRequest.of(startIndex - 1, pageSize, Sort.by(sortOrder))))
                .thenApply(resourceGroupsPage -> {
                    // Only the current page's elements are mapped to media; the totals come from
                    // the page object itself.
                    final List<ResourceGroupMedia> mediaList = resourceGroupMapper.toListMedia(resourceGroupsPage.getElements());
                    // Builds the paged envelope. The total count is cast to int from the page's
                    // getTotalElements value, and the page number and size are copied as the
                    // service's page reports them, without adjusting them back by the 1 subtracted
                    // above.
                    return new ResourceGroupList()
                            .withTotalCount((int) resourceGroupsPage.getTotalElements())
                            .withTotalPages(resourceGroupsPage.getTotalPages())
                            .withPageNumber(resourceGroupsPage.getPageNumber())
                            .withPageSize(resourceGroupsPage.getPageSize())
                            .withItems(mediaList);
                })
                .thenAccept(media -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.horizon.manager.accesscontrol.resource.group.list+json")
                        .entity(media)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    // Deletes a group. No @Produces is declared because the success response carries no body.
    @DELETE
    @Path("{id}")
    @Operation(
            summary = "Delete a resource group",
            description = "This endpoint is responsible for deleting a resource group identified by its ID."
    )
    @ApiResponses({
            // 204 comes from the explicit status set on success, and both 404 cases come from the
            // mappings.
            @ApiResponse(
                    responseCode = "204",
                    description =  "The resource group was successfully deleted."),
            @ApiResponse(
                    responseCode = "404",
                    description = "The resource group or tenant was not found.")
    })
    public CompletableFuture<Void> deleteResourceGroupById(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = "The id of the resource group to delete")
            @PathParam("id") String resourceGroupId) {

        // The tenant is checked first, then the service deletes within that tenant. The success
        // response is written with thenAcceptAsync, which submits the write to the inherited
        // executor instead of running it on the thread that completed the delete future. The
        // status from Response.ok() is replaced with 204 NO_CONTENT, and no entity or type is set.
        // A missing tenant or a missing group gives 404.
        return tenantManagementService.ensureTenantExists(tenantId)
                .thenCompose(ignored -> resourceGroupService.delete(tenantId, resourceGroupId))
                .thenAcceptAsync(ignored ->
                                com.vmware.vidm.common.vertx.Response.ok()
                                        .status(Response.Status.NO_CONTENT)
                                        .end(routingContext),
                        executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(ResourceGroupNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    // Batch lookup by a list of ids sent in a POST body. This method's own @RolesAllowed replaces
    // the class-level list and adds operator, user, profile, email, cross-tenant and openid. Those
    // callers can therefore search even though the other endpoints admit only system and admin.
    @POST
    @Path("/search")
    @Consumes("application/vnd.vmware.horizon.manager.accesscontrol.resource.groups+json")
    @Produces("application/vnd.vmware.horizon.manager.accesscontrol.resource.groups+json")
    @Operation(
            summary = "Search resource groups by ids",
            description = "Retrieves detailed information for one or more resource groups based on a provided list of their unique identifiers."
    )
    @RequestBody(required = true, content = @Content(
            mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.resource.groups+json",
            schema = @Schema(implementation = ResourceGroupSearchMedia.class)))
    @ApiResponses({
            // The chain itself maps only the tenant 404; the documented 400 concerns malformed
            // bodies and the limits on the id list.
            @ApiResponse(
                    responseCode = "200",
                    description =  "Resource groups successfully found.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.resource.groups+json",
                            schema = @Schema(implementation = ResourceGroupSearchResponse.class))),
            @ApiResponse(
                    responseCode = "400",
                    description = "Request contains invalid information (e.g., malformed JSON, invalid IDs format, or exceeding the maximum number of IDs)."),
            @ApiResponse(
                    responseCode = "404",
                    description = "The tenant was not found.")
    })
    @RolesAllowed({"system", "admin", "operator",
            "user", "profile", "email", "cross-tenant", "openid"})
    public CompletableFuture<Void> searchResourceGroupsByIds(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(description = "The search criteria for resource groups", required = true)
            @Valid ResourceGroupSearchMedia resourceGroupSearchMedia) {

        // The whole search media object goes to the service together with the tenant id. The
        // result is mapped with toResourceGroupMediaSet and wrapped in ResourceGroupSearchResponse
        // before being sent with an explicit 200. Only TenantNotFoundException has a mapping here.
        return tenantManagementService.ensureTenantExists(tenantId)
                .thenCompose(ignored -> resourceGroupService.searchResourceGroupsByIds(tenantId, resourceGroupSearchMedia))
                .thenApply(resourceGroupMapper::toResourceGroupMediaSet)
                .thenAccept(resourceGroups -> com.vmware.vidm.common.vertx.Response.create()
                        .status(Response.Status.OK)
                        .type("application/vnd.vmware.horizon.manager.accesscontrol.resource.groups+json")
                        .entity(new ResourceGroupSearchResponse().withResourceGroups(resourceGroups))
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

}
