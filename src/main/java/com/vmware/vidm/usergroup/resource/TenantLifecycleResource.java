/*
 * Operator-only endpoints for a tenant's lifecycle: initialize it, start its deletion, and read
 * its status. Each method takes a tenant id checked by bean-validation annotations and calls one
 * TenantService method. It writes the response on the inherited executor and maps known service
 * exceptions to 409 or 404. Initialization and deletion upper-case the id before calling the
 * service. The status lookup passes the id as given.
 */
package com.vmware.vidm.usergroup.resource;

import com.vmware.vidm.accesscontrol.TaskIdMedia;
import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.usergroup.TenantLifeCycleMedia;
import com.vmware.vidm.usergroup.datastore.exception.AttributeDefinitionsAlreadyInitializedException;
import com.vmware.vidm.usergroup.mapper.mapstruct.TenantMapper;
import com.vmware.vidm.usergroup.model.exceptions.attributedefinitions.TenantNotInitializedException;
import com.vmware.vidm.usergroup.model.exceptions.tenantlifecycle.TenantDeletionException;
import com.vmware.vidm.usergroup.service.TenantService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response.Status;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * The role restriction is on the class, so it covers all three endpoints.
 */
@Component
@Path("/usergroup/tenantlifecycle")
@RolesAllowed("operator")
@Tag(name = "tenantlifecycle", description = "Tenant lifecycle resource endpoint")
@Validated
public class TenantLifecycleResource extends AbstractBaseResource {
    /**
     * Assigned once in the constructor. Each endpoint delegates its work to it.
     */
    private TenantService tenantService;
    /**
     * Used only by getTenantStatus, to build the status media.
     */
    private final TenantMapper mapper;

    /**
     * Constructor injection. Both collaborators are set before any endpoint can run.
     */
    @Autowired
    public TenantLifecycleResource(TenantService tenantService, TenantMapper mapper) {
        this.tenantService = tenantService;
        this.mapper = mapper;
    }

    /**
     * Takes the tenant from a query parameter, unlike the other two endpoints, which read it from
     * the path.
     */
    @POST
    @Operation(summary = "Initialize tenant")
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                         description = "Tenant initialized successfully"),
            @ApiResponse(responseCode = "409",
                         description = "Tenant already initialized"),
            @ApiResponse(responseCode = "400", description = "Request contains invalid information")})
    public CompletableFuture<Void> initTenant(@Parameter(hidden = true) RoutingContext routingContext,
                                              @Parameter(required = true, description = "Tenant Id")
                                                          @NotBlank(message = "tenantid.missing")
                                                          @SafeSingleLineTextConstraint(max = 64, message = "tenantid.invalid")
                                                          @Size(max = 64, message = "tenantId.exceeds.max.length")
                                                          @QueryParam("tenant") String tenantIdInQuery) {
        // The id is upper-cased before init, so "acme" is initialized as "ACME". A success returns
        // 200 with no body. A tenant whose attribute definitions already exist raises
        // AttributeDefinitionsAlreadyInitializedException, mapped to 409.
        return this.tenantService.init(tenantIdInQuery.toUpperCase())
                .thenAcceptAsync(ignored -> Response.create().status(Status.OK).end(routingContext),
                        this.executor)
                .exceptionally(Response.failure(routingContext)
                        .withMapping(AttributeDefinitionsAlreadyInitializedException.class, Status.CONFLICT)::fail);
    }

    /**
     * Deletion does not finish in this call. The service returns a task id, which is answered with
     * 202 and a TaskIdMedia body.
     */
    @DELETE
    @Produces("application/vnd.vmware.vidm.usergroup.asynctaskid+json")
    @Path("/{tenant}")
    @Operation(summary = "Delete a Tenant.")
    @ApiResponses({
            @ApiResponse(responseCode = "202", description = "Tenant deletion request accepted",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.asynctaskid+json", schema = @Schema(implementation = TaskIdMedia.class))),
            @ApiResponse(responseCode = "400", description = "Request contains invalid information"),
            @ApiResponse(responseCode = "401", description = "Unauthorized to delete tenant"),
            @ApiResponse(responseCode = "403", description = "Forbidden to delete tenant"),
            @ApiResponse(responseCode = "404", description = "Tenant not initialized."),
            @ApiResponse(responseCode = "409", description = "Tenant Deletion already in progress")})
    public CompletableFuture<Void> deleteTenant(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(required = true, description = "Tenant Id") @PathParam("tenant")
                        @SafeSingleLineTextConstraint(max = 64, message = "tenantid.invalid")String tenant) {
        // Upper-cased like init, so deleting "acme" targets "ACME". A deletion the service rejects
        // with TenantDeletionException maps to 409, and an uninitialized tenant maps to 404.
        return this.tenantService.deleteTenant(tenant.toUpperCase())
                .thenAcceptAsync(taskId -> Response.create()
                        .status(Status.ACCEPTED)
                        .type("application/vnd.vmware.vidm.usergroup.asynctaskid+json")
                        .entity(new TaskIdMedia().withTaskId(taskId))
                        .end(routingContext), this.executor)
                .exceptionally(Response.failure(routingContext)
                        .withMapping(TenantDeletionException.class, Status.CONFLICT)
                        .withMapping(TenantNotInitializedException.class, Status.NOT_FOUND)::fail);
    }

    /**
     * Reads the current lifecycle status for one tenant. No write is made to the tenant.
     */
    @GET
    @Path("/{tenant}")
    @Produces("application/vnd.vmware.vidm.usergroup.tenantLifecycle+json")
    @Operation(summary = "Get status of tenant.")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Tenant Details.",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.tenantLifecycle+json", schema = @Schema(implementation = TenantLifeCycleMedia.class))),
            @ApiResponse(responseCode = "400", description = "Request contains invalid information"),
            @ApiResponse(responseCode = "401", description = "Unauthorized to get tenant details"),
            @ApiResponse(responseCode = "403", description = "Forbidden to get tenant details"),
            @ApiResponse(responseCode = "404", description = "Tenant not initialized.")})
    public CompletableFuture<Void> getTenantStatus(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(required = true, description = "Id of the Tenant.") @PathParam("tenant")
                                        @NotBlank(message = "tenantid.missing")
                                        @SafeSingleLineTextConstraint(max = 64, message =
                        "tenantid.invalid") String tenant) {
        // The path id goes to the service without the upper-casing that init and delete apply. The
        // mapper receives the service result, the routing context and that raw id. Unlike
        // initTenant, no status is set explicitly on this response.
        return tenantService.getTenantStatus(tenant)
                .thenAcceptAsync(tenantTO -> Response.create()
                        .type("application/vnd.vmware.vidm.usergroup.tenantLifecycle+json")
                        .entity(mapper.toTenantLifeCycleMedia(tenantTO, routingContext, tenant))
                        .end(routingContext), this.executor)
                .exceptionally(Response.failure(routingContext)
                        .withMapping(TenantNotInitializedException.class, Status.NOT_FOUND)::fail);
    }

}
