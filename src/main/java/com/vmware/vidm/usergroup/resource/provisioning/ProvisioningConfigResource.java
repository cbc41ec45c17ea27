/*
 * Serves reading, updating and deleting a single provisioning config, addressed by the id in the
 * path, for the tenant injected through @TenantId. Reads go through ProvisioningConfigService,
 * while update and delete go through ProvisioningConfigManagement. ProvisioningConfigMapper
 * converts between the internal media type and the config model in both directions. Each handler
 * returns a CompletableFuture that writes the HTTP response itself onto the RoutingContext through
 * the vertx Response builder, and sends failures to Response.failure, where specific provisioning
 * exceptions are mapped to 404 or 409. Update and delete run some of their later stages on the
 * executor inherited from AbstractBaseResource.
 */
package com.vmware.vidm.usergroup.resource.provisioning;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.mapper.mapstruct.ProvisioningConfigMapper;
import com.vmware.vidm.usergroup.model.exceptions.provisioning.ProvisioningConfigInvalidException;
import com.vmware.vidm.usergroup.model.exceptions.provisioning.ProvisioningConfigNotFoundException;
import com.vmware.vidm.usergroup.provisioning.ProvisioningConfigInternalMedia;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.service.provisioning.ProvisioningConfigManagement;
import com.vmware.vidm.usergroup.service.provisioning.ProvisioningConfigService;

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
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Bound to the config-by-id path, so every handler here receives the id from the path. Callers
 * need the admin role, and each method also declares a ProtectedApi action on the enterprise
 * directory resource: dm:read for GET, and dm:manageEnterpriseDirectory for PUT and DELETE.
 */
@Component
@Path("/usergroup/provisioning/config/{id}")
@Tag(name = "provisioning", description = "Provisioning configuration endpoints")
@RolesAllowed("admin")
@Validated
public class ProvisioningConfigResource extends AbstractBaseResource {

    private final static Logger log = LoggerFactory.getLogger(ProvisioningConfigResource.class);

    /**
     * Used for writes only (update and delete); the GET handler uses the service field instead.
     */
    private final ProvisioningConfigManagement provisioningConfigManagement;
    /**
     * Turns request media into a tenant-scoped config, and turns a stored config back into
     * response media bound to the RoutingContext.
     */
    private final ProvisioningConfigMapper mapper;
    /**
     * Used only by the GET handler, to look a config up by tenant and id.
     */
    private final ProvisioningConfigService service;

    /**
     * Spring injects the three collaborators. The parameter order differs from the one in
     * ProvisioningConfigsResource, so when editing either constructor, match arguments by type
     * rather than by position.
     */
    @Autowired
    public ProvisioningConfigResource(ProvisioningConfigManagement provisioningConfigManagement,
                                      ProvisioningConfigService service,
                                      ProvisioningConfigMapper mapper) {
        this.provisioningConfigManagement = provisioningConfigManagement;
        this.mapper = mapper;
        this.service = service;
    }

    /**
     *Endpoint for getting ProvisioningConfig
     * @param routingContext
     * @param tenantId
     * @param id
     * @return CompletableFuture completing once the response has been written
     */
    @GET
    @Produces("application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json")
    @Operation(summary = "Endpoint for retrieving existing config by id")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "returns Config referred to by id",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json",
                            schema = @Schema(implementation = ProvisioningConfigInternalMedia.class))),
            @ApiResponse(responseCode = "404", description = "config not found in the system")})
    @ProtectedApi(resource = "vrn:dm:directory/enterprise/*", actions = {"dm:read"})

    public CompletableFuture<Void> getProvisioningConfig(@Parameter(hidden = true) RoutingContext routingContext,
                                                         @Parameter(hidden = true) @TenantId String tenantId,
                                                         @Parameter(required = true, description = "Id of the Config")
                                                         @PathParam("id") UUID id)
    {
        log.debug("Getting provisioning config with id {}", id);

         // service.get completes with the stored config. Because no executor is given, the
         // thenAccept stage maps and writes it on whichever thread completes that future. The
         // response is ended inside the stage, so the returned future carries no value and only
         // signals that writing finished. A ProvisioningConfigNotFoundException from the lookup is
         // answered with 404. Any other throwable goes to the failure handler's default handling.
         return service.get(tenantId,id)
                 .thenAccept(provisioningConfig -> {
                     log.debug("Returning provisioning config with id {}", id);
                     com.vmware.vidm.common.vertx.Response.create()
                             .type("application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json")
                             .entity(mapper.toProvisioningConfigMedia(provisioningConfig, routingContext))
                             .end(routingContext);
                 })
                 .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                         .withMapping(ProvisioningConfigNotFoundException.class, Response.Status.NOT_FOUND)::fail);

    }

    /**
     * Update the Config corresponding to the id in the path
     * @param routingContext
     * @param tenantId
     * @param id
     * @param provisioningConfigMedia
     * @return CompletableFuture completing once the updated config has been written
     */
    @PUT
    @Consumes("application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json")
    @Produces("application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json")
    @Operation(summary = "Update the Config corresponding to the id in the path")
    @RequestBody(required = true,
            content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json", schema = @Schema(implementation = ProvisioningConfigInternalMedia.class)))
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "returns updated config info",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json", schema = @Schema(implementation = ProvisioningConfigInternalMedia.class))),
            @ApiResponse(responseCode = "400",
                    description = "Request contains invalid information - missing config name, incorrect data types etc"),
            @ApiResponse(responseCode = "404", description = "Config not found in the system"),
            @ApiResponse(responseCode = "409",
                    description = "Config validation failed - config with given name already exists or connection details are incorrect etc")
    })

    @ProtectedApi(resource = "vrn:dm:directory/enterprise/*" , actions = {"dm:manageEnterpriseDirectory"})
    public CompletableFuture<Void> updateProvisioningConfig(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = "Id of the Config") @PathParam("id") UUID id,
            @Valid ProvisioningConfigInternalMedia provisioningConfigMedia) {

        // A missing body is rejected with 400 before any future is created, so this exception
        // leaves the method by being thrown and not through the exceptionally handler below.
        // @Valid cascades only into a body that is present; it does not reject a null one.
        if (provisioningConfigMedia == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        // In the chain below, mapping and the update call run on the executor. The response is
        // built from the config that update completes with, not from the request body.
        // ProvisioningConfigNotFoundException becomes 404 and ProvisioningConfigInvalidException
        // becomes 409, matching the documented responses.
        log.info("Updating provisioning config with id {}", id);

        // Order matters: the body is mapped first, then flagged internal, then given the id from
        // the path. Because withId runs last, the path id replaces any id the mapping produced.
        return CompletableFuture.supplyAsync(() -> mapper.fromProvisioningConfigMedia(provisioningConfigMedia, tenantId), executor)
                .thenApply(provisioningConfig -> provisioningConfig.withInternal(true))
                .thenApply(provisioningConfig -> provisioningConfig.withId(id))
                .thenComposeAsync(provisioningConfigManagement::update, executor)
                .thenAccept(provisioningConfig -> com.vmware.vidm.common.vertx.Response.create()
                            .type("application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json")
                            .entity(mapper.toProvisioningConfigMedia(provisioningConfig, routingContext))
                            .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(ProvisioningConfigNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(ProvisioningConfigInvalidException.class, Response.Status.CONFLICT)::fail);
    }

    /**
     * Deletes the config for this tenant and id and answers 204 with no body. The value that
     * delete completes with is ignored.
     */
    @DELETE
    @Operation(summary = "Delete Config corresponding to the id in the path")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "Config deleted successfully"),
            @ApiResponse(responseCode = "404", description = "Config not found in the system")})
    @ProtectedApi(resource = "vrn:dm:directory/enterprise/*", actions = {"dm:manageEnterpriseDirectory"})
    public CompletableFuture<Void> deleteProvisioningConfig(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(required = true, description = "Id of the Config") @PathParam("id") UUID id) {

        log.info("Deleting provisioning config with id {}", id);

        // delete is invoked directly on the calling thread; only the response write is moved onto
        // the executor through thenAcceptAsync. A ProvisioningConfigNotFoundException from delete
        // maps to 404.
        return provisioningConfigManagement
                .delete(tenantId, id)
                .thenAcceptAsync(result -> com.vmware.vidm.common.vertx.Response.create()
                        .status(Response.Status.NO_CONTENT)
                        .end(routingContext),
                    executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(ProvisioningConfigNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

}
