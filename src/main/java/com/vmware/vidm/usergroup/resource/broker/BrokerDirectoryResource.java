/*
 * Exposes GET, PATCH and DELETE for a single broker directory addressed by the UUID in the path.
 * Each method hands its work to BrokerDirectoryService, converts between directory models and
 * BrokerDirectoryMedia with BrokerDirectoryMapper, writes the Vert.x response itself, and returns
 * a future that completes once the reply is sent. Service exceptions become HTTP statuses through
 * per-method mappings, so one exception can yield different codes:
 * SyncClientConfigurationNotFoundException gives 404 on GET but 409 on PATCH. DELETE answers 202
 * with the task id the service returns instead of a directory body.
 */
package com.vmware.vidm.usergroup.resource.broker;

import com.vmware.vidm.accesscontrol.TaskIdMedia;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.broker.BrokerDirectoryMedia;
import com.vmware.vidm.usergroup.mapper.mapstruct.BrokerDirectoryMapper;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNameNotAllowedException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainCaseInsensitiveException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainNameNotAllowedException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DomainsMissingException;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationInvalidStateException;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationMoreThanOneFoundException;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationNotFoundException;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.service.broker.BrokerDirectoryService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response.Status;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Implementing BrokerSecuritySchemes brings in the OpenAPI API key scheme named admin, which every
 * operation here names in its SecurityRequirement.
 */
@Validated
@Component
@Path("/usergroup/broker/directories/{id}")
@RolesAllowed("admin")
@Tags({
        // Places these operations under two documentation tags, so they appear both with
        // administration endpoints and with directory endpoints.
        @Tag(name = "administration", description = "Identity Broker API management endpoints"),
        @Tag(name = "directories", description = "Endpoints for managing directory configurations")
})
public class BrokerDirectoryResource extends AbstractBaseResource implements BrokerSecuritySchemes {

    // Shared description for the id path parameter, used by all three methods so the generated
    // documentation stays consistent.
    public static final String DIRECTORY_ID_PARAM_DESC = "The ID of the directory";

    // Maps request media to directory models using the tenant, and maps models back to media using
    // the routing context.
    @Autowired
    private BrokerDirectoryMapper brokerDirectoryMapper;

    // Runs the actual get, update and delete work; each call returns a future that the methods
    // below chain on.
    @Autowired
    private BrokerDirectoryService brokerDirectoryService;

    /**
     * Get directory by ID.
     *
     * @param routingContext     the routing context from Vert.x.
     * @param tenantId           the tenant ID.
     * @param excludeInternalDomain            whether the internal system domain should be excluded from the result.
     * @param directoryId        the ID of the directory.
     * @return Returns the found directory configuration.
     */
    @GET
    @Produces({"application/vnd.vmware.vidm.usergroup.broker.directory+json"})
    @Operation(summary = "Get a directory by ID", description = "This endpoint is responsible for fetching a directory by ID.",
            security = {@SecurityRequirement(name = "admin")})
    @ProtectedApi(resource = "vrn:dm:*", actions = "dm:read")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Successfully fetched the directory info.",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.broker.directory+json", schema = @Schema(implementation = BrokerDirectoryMedia.class))),
            @ApiResponse(responseCode = "404", description = "The directory was not found."),
            @ApiResponse(responseCode = "409", description = "More than one Sync Client Configurations was found for the directory.")
    })
    public CompletableFuture<Void> getDirectoryById(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(description = "If true and the All Users group is enabled the endpoint will not return the system domain")
            @QueryParam("excludeInternalDomain") @DefaultValue("false") boolean excludeInternalDomain,
            @Parameter(required = true, description = DIRECTORY_ID_PARAM_DESC) @PathParam("id") UUID directoryId) {
        // Needs only dm:read on any vrn:dm resource. The callback uses thenAccept rather than an
        // async variant, so it runs on whichever thread completes the service future, not on the
        // executor. A missing directory fails the future with DirectoryNotFoundException and gives
        // 404, more than one sync client configuration gives 409, and none found also gives 404.
        return brokerDirectoryService.get(tenantId, directoryId)
                .thenAccept(directory -> {
                    // The nested directory can be absent, and filterDomain is only called when it
                    // is present. The flag is passed through as given, with false unless the query
                    // parameter sets it, together with the internal domain name as a literal.
                    if (directory.getDirectory() != null) {
                        directory.getDirectory().filterDomain(excludeInternalDomain, "vcfsso.local");
                    }
                    // The filtered directory is mapped after filtering, so a domain removed above
                    // never reaches the response body.
                    com.vmware.vidm.common.vertx.Response
                            .ok()
                            .type("application/vnd.vmware.vidm.usergroup.broker.directory+json")
                            .entity(brokerDirectoryMapper.toBrokerDirectoryMedia(routingContext, directory))
                            .end(routingContext);
                })
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(DirectoryNotFoundException.class, Status.NOT_FOUND)
                        .withMapping(SyncClientConfigurationMoreThanOneFoundException.class, Status.CONFLICT)
                        .withMapping(SyncClientConfigurationNotFoundException.class, Status.NOT_FOUND)::fail);
    }

    /**
     * Update directory by ID.
     *
     * @param routingContext     the routing context from Vert.x
     * @param tenantId           the tenant ID.
     * @param directoryId        the ID of the directory.
     * @param directoryMedia     the directory data we would like to set.
     * @return Returns the updated directory.
     */
    @PATCH
    @Consumes({"application/vnd.vmware.vidm.usergroup.broker.directory+json"})
    @Produces({"application/vnd.vmware.vidm.usergroup.broker.directory+json"})
    @ProtectedApi(resource = "vrn:dm:directory/enterprise/{{id}}", actions = "dm:manageEnterpriseDirectory", providerId = "directoryUuidProvider")
    @Operation(summary = "Update a directory by ID", description = "This endpoint is responsible for updating a directory by ID.",
            security = {@SecurityRequirement(name = "admin")})
    @RequestBody(required = true, content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.broker.directory+json", schema = @Schema(implementation = BrokerDirectoryMedia.class)))
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "The directory has been updated.",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.broker.directory+json",
                            schema = @Schema(implementation = BrokerDirectoryMedia.class))),
            @ApiResponse(responseCode = "400", description = "The directory input is invalid."),
            @ApiResponse(responseCode = "404", description = "The directory was not found."),
            @ApiResponse(responseCode = "409", description = "The directory or domain name already exists, " +
                    "no Sync Client Configuration was found for the directory, or more than one Sync Client Configurations were found for the directory.")
    })
    public CompletableFuture<Void> patchDirectoryById(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = DIRECTORY_ID_PARAM_DESC) @PathParam("id") UUID directoryId,
            @Nonnull @Valid BrokerDirectoryMedia directoryMedia) {
        // Needs dm:manageEnterpriseDirectory on the specific directory resource, resolved through
        // directoryUuidProvider. Mapping the request runs inside supplyAsync on the executor, so
        // an exception thrown by the mapper becomes a failed future and passes through the same
        // status mappings instead of escaping the method. After that the chain updates, maps the
        // result back and replies. For example, a domain that already exists gives 409, a domain
        // differing only in letter case gives 400, missing domains give 400, and an unknown id
        // gives 404.
        return CompletableFuture.supplyAsync(() -> brokerDirectoryMapper.fromBrokerDirectoryMedia(tenantId, directoryMedia), executor)
                .thenCompose(brokerDirectory -> brokerDirectoryService.update(tenantId, directoryId, brokerDirectory))
                .thenApply(brokerDirectory -> brokerDirectoryMapper.toBrokerDirectoryMedia(routingContext, brokerDirectory))
                .thenAccept(brokerDirectoryMedia -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.vidm.usergroup.broker.directory+json")
                        .entity(brokerDirectoryMedia)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(DomainsMissingException.class, Status.BAD_REQUEST)
                        .withMapping(SyncClientConfigurationInvalidStateException.class, Status.BAD_REQUEST)
                        .withMapping(DomainNameNotAllowedException.class, Status.BAD_REQUEST)
                        .withMapping(DirectoryNameNotAllowedException.class, Status.BAD_REQUEST)
                        .withMapping(DirectoryNotFoundException.class, Status.NOT_FOUND)
                        .withMapping(SyncClientConfigurationNotFoundException.class, Status.CONFLICT)
                        .withMapping(SyncClientConfigurationMoreThanOneFoundException.class, Status.CONFLICT)
                        .withMapping(DomainAlreadyExistsException.class, Status.CONFLICT)
                        .withMapping(DomainCaseInsensitiveException.class, Status.BAD_REQUEST)
                        .withMapping(DirectoryAlreadyExistsException.class, Status.CONFLICT)::fail);
    }

    /**
     * Delete directory by ID asynchronously.
     *
     * @param routingContext     the routing context from Vert.x
     * @param tenantId           the tenant ID.
     * @param directoryId          the ID of the directory.
     * @return Returns accepted if deleted asynchronously.
     */
    @DELETE
    @Produces({"application/vnd.vmware.vidm.usergroup.asynctaskid+json"})
    @Operation(summary = "Delete a directory by ID", description = "This endpoint is responsible for deleting a directory by ID. " +
            "This includes the deletion of all associated OAuth 2.0 clients, sync client configurations, users, groups and the directory.",
            security = {@SecurityRequirement(name = "admin")})
    @ProtectedApi(resource = "vrn:dm:*", actions = "dm:manageEnterpriseDirectory")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "202", description = "The directory was successfully deleted.",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.asynctaskid+json",
                            schema = @Schema(implementation = TaskIdMedia.class))),
            @ApiResponse(responseCode = "404", description = "The directory was not found.")})
    public CompletableFuture<Void> deleteDirectoryById(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = DIRECTORY_ID_PARAM_DESC) @PathParam("id") UUID directoryId) {
        // The service returns a task id, not a deleted directory, so the method answers 202 with
        // that id wrapped in TaskIdMedia. Only DirectoryNotFoundException has its own mapping, to
        // 404; any other failure is left to the default handling of Response.failure.
        return brokerDirectoryService.delete(tenantId, directoryId)
                .thenAccept(taskId -> com.vmware.vidm.common.vertx.Response.create()
                        .status(Status.ACCEPTED)
                        .type("application/vnd.vmware.vidm.usergroup.asynctaskid+json")
                        .entity(new TaskIdMedia().withTaskId(taskId))
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(DirectoryNotFoundException.class, Status.NOT_FOUND)::fail);
    }
}
