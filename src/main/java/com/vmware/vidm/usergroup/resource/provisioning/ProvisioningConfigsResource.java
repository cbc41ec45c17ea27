/*
 * Serves the provisioning-config collection path for the tenant injected through @TenantId. GET
 * lists the configs the service returns for that tenant, and POST creates one from the request
 * body. Listing goes through ProvisioningConfigService and creation through
 * ProvisioningConfigManagement, with ProvisioningConfigMapper converting between media and model.
 * Both handlers write their response onto the RoutingContext themselves and report errors through
 * Response.failure. In this file the short name Response is the vertx response builder, so the
 * JAX-RS status enum has to be written out with its full package name.
 */
package com.vmware.vidm.usergroup.resource.provisioning;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.mapper.mapstruct.ProvisioningConfigMapper;
import com.vmware.vidm.usergroup.model.exceptions.provisioning.ProvisioningConfigInvalidException;
import com.vmware.vidm.usergroup.provisioning.ProvisioningConfigInternalListMedia;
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
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Requires the admin role. Through ProtectedApi, GET also declares dm:read and POST declares
 * dm:manageEnterpriseDirectory.
 */
@Component
@Path("/usergroup/provisioning/config")
@Tag(name = "provisioning", description = "Provisioning configuration endpoints")
@RolesAllowed("admin")
@Validated
public class ProvisioningConfigsResource extends AbstractBaseResource {
    private final static Logger log = LoggerFactory.getLogger(ProvisioningConfigsResource.class);

    /**
     * Receives the constructor argument named factory and is used only by the create handler.
     */
    private final ProvisioningConfigManagement provisioningConfigManagement;
    /**
     * Shared by both handlers: toListMedia builds the listing, and fromProvisioningConfigMedia and
     * toProvisioningConfigMedia handle creation.
     */
    private final ProvisioningConfigMapper mapper;
    /**
     * Used only for the tenant-wide listing.
     */
    private final ProvisioningConfigService service;

    /**
     * Constructor for ProvisioningConfigsResource
     *
     * @param factory - ProvisioningConfigManagement object
     * @param mapper - ProvisioningConfigMapper object
     * @param service - ProvisioningConfigService object
     */
    @Autowired
    public ProvisioningConfigsResource(ProvisioningConfigManagement factory,
                                       ProvisioningConfigMapper mapper,
                                       ProvisioningConfigService service) {
        this.provisioningConfigManagement = factory;
        this.mapper = mapper;
        this.service = service;
    }

    /**
     * Lists all configs for the tenant. Unlike the other handlers, it starts the response from
     * Response.ok() and maps no exception types, so every failure takes the failure handler's
     * default path.
     */
    @GET
    @Operation(summary = "Get all provisioning configurations for this tenant.")
    @Produces("application/vnd.vmware.vidm.usergroup.internal.provisioning.config.list+json")
    @ProtectedApi(resource = "vrn:dm:directory/enterprise/*", actions = {"dm:read"})
    @ApiResponse(responseCode = "200", description = "Returns list of provisioning configurations.",
            content = @Content(schema = @Schema(implementation = ProvisioningConfigInternalListMedia.class)))
    public CompletableFuture<Void> getProvisioningConfigs(@Parameter(hidden = true) RoutingContext routingContext,
                                                          @Parameter(hidden = true) @TenantId String tenantId) {
        // No executor is named, so the list is mapped and written on the thread that completes the
        // future returned by getAll.
        return service.getAll(tenantId)
                .thenAccept(provisioningConfigs ->  Response.ok()
                        .type("application/vnd.vmware.vidm.usergroup.internal.provisioning.config.list+json")
                        .entity(this.mapper.toListMedia(provisioningConfigs, routingContext))
                        .end(routingContext))
                .exceptionally(Response.failure(routingContext)::fail);
    }

    /**
     * Adds new ProvisioningConfig to the system
     *
     * @param routingContext
     * @param tenantId
     * @param provisioningConfigMedia - new ProvisioningConfigInternalMedia object
     * @return CompletableFuture completing once the added config has been written
     */
    @POST
    @Consumes("application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json")
    @Produces("application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json")
    @Operation(summary = "Add Provisioning Adapter Config for the specified tenant.")
    @RequestBody(required = true,
            content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json", schema = @Schema(implementation = ProvisioningConfigInternalMedia.class)))
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns added config",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json", schema = @Schema(implementation = ProvisioningConfigInternalMedia.class))),
            @ApiResponse(responseCode = "400",
                    description = "Request contains invalid information - missing config name, incorrect data types etc"),
            @ApiResponse(responseCode = "409",
                    description = "Config validation failed - Config validation failed - config with given name already exists or connection details are incorrect etc")})
    @ProtectedApi(resource = "vrn:dm:directory/enterprise/*", actions = {"dm:manageEnterpriseDirectory"})
    public CompletableFuture<Void> createProvisioningConfig(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Valid ProvisioningConfigInternalMedia provisioningConfigMedia) {

        // An absent body is rejected with 400 by throwing before the pipeline starts, because
        // @Valid does not reject a null body. This check must stay above the log line, which
        // dereferences the body to read its name.
        if (provisioningConfigMedia == null) {
            throw new WebApplicationException(jakarta.ws.rs.core.Response.Status.BAD_REQUEST);
        }

        log.info("Creating provisioning config with name {}", provisioningConfigMedia.getName());

        // The body is mapped to a tenant-scoped config on the executor, flagged internal, and then
        // passed to create, also on the executor. No id from the request is applied here, unlike
        // the update path. The response is built from the config that create completes with.
        // ProvisioningConfigInvalidException becomes 409; any other failure uses the default
        // handling.
        return CompletableFuture.supplyAsync(() -> mapper
                 .fromProvisioningConfigMedia(provisioningConfigMedia, tenantId), executor)
                 .thenApply(provisioningConfig -> provisioningConfig.withInternal(true))
                 .thenComposeAsync(provisioningConfigManagement::create, executor)
                 .thenAccept(provisioningConfig -> Response.create()
                         .type("application/vnd.vmware.vidm.usergroup.internal.provisioning.config+json")
                         .entity(mapper.toProvisioningConfigMedia(provisioningConfig, routingContext))
                         .end(routingContext))
                 .exceptionally(Response.failure(routingContext)
                         .withMapping(ProvisioningConfigInvalidException.class, jakarta.ws.rs.core.Response.Status.CONFLICT)::fail);

    }

 }
