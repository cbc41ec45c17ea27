/*
 * Serves one tenant's configuration over HTTP under a single admin-only path, with one endpoint
 * that reads it and two that write it. Each handler gets the tenant id from the request and calls
 * the configuration service asynchronously. It then writes the reply straight onto the Vert.x
 * routing context, so the returned future only reports when handling has finished. Incoming bodies
 * go through the mapper into the stored form, and every reply maps the stored result back with the
 * same mapping context. Clients therefore see the configuration as the service holds it after the
 * call, not as they sent it.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.TenantConfigurationMedia;
import com.vmware.vidm.accesscontrol.TenantConfigurationService;
import com.vmware.vidm.accesscontrol.mapper.JsonMappingContext;
import com.vmware.vidm.accesscontrol.mapper.TenantConfigurationMapper;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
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
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * The class-level admin role applies to all three endpoints. Each method adds its own ProtectedApi
 * action check: read for GET, manage for both PUT and PATCH.
 */
@Path("/acs/broker/configuration")
@Component
@RolesAllowed("admin")
@SecurityRequirement(name = "admin")
@Tag(name = "/acs/broker/configuration", description = "Endpoints for Tenant Configurations.")
@Validated
public class TenantConfigurationResource extends AbstractBaseResource {
    /**
     * The service loads and saves configurations per tenant id, and it also supplies the default
     * used when nothing is stored.
     */
    private final TenantConfigurationService tenantConfigurationService;
    /**
     * The mapper converts between the request/response media type and the stored configuration
     * form, in both directions.
     */
    private final TenantConfigurationMapper tenantConfigurationMapper;
    /**
     * Held for the life of the component and passed to every mapper call, inbound and outbound, in
     * all three handlers.
     */
    private final JsonMappingContext jsonMappingContext;

    /**
     * Constructor injection keeps the three collaborators final, so they are set once before any
     * request reaches the handlers.
     */
    @Autowired
    public TenantConfigurationResource(
            TenantConfigurationService tenantConfigurationService,
            TenantConfigurationMapper tenantConfigurationMapper,
            JsonMappingContext jsonMappingContext) {
        this.tenantConfigurationService = tenantConfigurationService;
        this.tenantConfigurationMapper = tenantConfigurationMapper;
        this.jsonMappingContext = jsonMappingContext;
    }

    /**
     * The media type here must match the type string set on the response builder below, since the
     * handler writes the response itself. Because orElse evaluates its argument eagerly,
     * aTenantConfiguration() runs on every GET, even when a stored configuration exists. If the
     * lookup future fails, the response step is skipped and the returned future completes
     * exceptionally.
     */
    @GET
    @Produces("application/vnd.vmware.horizon.manager.vidb.configuration+json")
    @ProtectedApi(resource = "vrn:tnts:*", actions = "tnts:read")
    @Operation(summary = "Get Tenant Configuration.", description = "This endpoint is used to get the tenant configuration settings.", security = @SecurityRequirement(name = "admin"))
    @ApiResponse(
            responseCode = "200",
            description = "Successfully fetched tenant configuration settings.",
            content = @Content(
                    mediaType = "application/vnd.vmware.horizon.manager.vidb.configuration+json",
                    schema = @Schema(implementation = TenantConfigurationMedia.class)
            )
    )
    public CompletableFuture<Void> getVIDBConfiguration(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId) {

        // Fall back to a default configuration when the tenant has none stored
        return tenantConfigurationService.get(tenantId)
                .thenApply(configOpt -> configOpt.orElse(tenantConfigurationService.aTenantConfiguration()))
                .thenAccept(config -> com.vmware.vidm.common.vertx.Response.create()
                        .type("application/vnd.vmware.horizon.manager.vidb.configuration+json")
                        .entity(tenantConfigurationMapper.fromVIDBConfiguration(config, jsonMappingContext))
                        .status(Response.Status.OK)
                        .end(routingContext)
                );
    }

    /**
     * PUT replaces the tenant configuration. It differs from PATCH only in the flag passed to the
     * service's save call.
     */
    @PUT
    @Consumes("application/vnd.vmware.horizon.manager.vidb.configuration+json")
    @Produces("application/vnd.vmware.horizon.manager.vidb.configuration+json")
    @ProtectedApi(resource = "vrn:tnts:*", actions = "tnts:manage")
    @RequestBody(
            required = true,
            description = "Tenant Configuration",
            content = @Content(
                    mediaType = "application/vnd.vmware.horizon.manager.vidb.configuration+json",
                    schema = @Schema(implementation = TenantConfigurationMedia.class)
            )
    )
    @Operation(summary = "Update Tenant Configuration.", description = "This endpoint is used to update the tenant configuration settings.", security = @SecurityRequirement(name = "admin"))
    @ApiResponses({
            // The 400 entry documents a body that fails the Valid constraints on the configuration
            // parameter. The handler body itself never sets 400.
            @ApiResponse(
                    responseCode = "200",
                    description = "Successfully put tenant configuration settings.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.horizon.manager.vidb.configuration+json",
                            schema = @Schema(implementation = TenantConfigurationMedia.class)
                    )
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "Invalid Tenant Configuration"
            )
    })
    public CompletableFuture<Void> putVIDBConfiguration(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(description = "Tenant Configuration properties.", required = true) @Valid TenantConfigurationMedia tenantConfigurationMedia) {

        // The request body is mapped to the stored form before saving, with false as save's last
        // argument. The reply is built from the configuration that save returns, not from the
        // request, so any values the service fills in reach the client. If save fails, no response
        // is written here and the returned future completes exceptionally.
        return tenantConfigurationService.save(tenantId, tenantConfigurationMapper.fromVIDBConfigurationMedia(tenantConfigurationMedia, jsonMappingContext), false)
                .thenAccept(savedConfig -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.horizon.manager.vidb.configuration+json")
                        .entity(tenantConfigurationMapper.fromVIDBConfiguration(savedConfig, jsonMappingContext))
                        .end(routingContext));
    }

    /**
     * PATCH shares PUT's path, media types, manage permission and body schema, so the HTTP method
     * alone picks between the two handlers.
     */
    @PATCH
    @Consumes("application/vnd.vmware.horizon.manager.vidb.configuration+json")
    @Produces("application/vnd.vmware.horizon.manager.vidb.configuration+json")
    @ProtectedApi(resource = "vrn:tnts:*", actions = "tnts:manage")
    @RequestBody(
            required = true,
            description = "Tenant Configuration",
            content = @Content(
                    mediaType = "application/vnd.vmware.horizon.manager.vidb.configuration+json",
                    schema = @Schema(implementation = TenantConfigurationMedia.class)
            )
    )
    @Operation(summary = "Update Tenant Configuration.", description = "This endpoint is used to update tenant configuration settings.", security = @SecurityRequirement(name = "admin"))
    @ApiResponses({
            // Same response set as PUT: 200 with the mapped configuration, or 400 for a body that
            // fails validation.
            @ApiResponse(
                    responseCode = "200",
                    description = "Successfully patched tenant configuration settings.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.horizon.manager.vidb.configuration+json",
                            schema = @Schema(implementation = TenantConfigurationMedia.class)
                    )
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "Invalid Tenant Configuration"
            )
    })
    public CompletableFuture<Void> patchVIDBConfiguration(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(description = "Tenant Configuration properties.", required = true) @Valid TenantConfigurationMedia tenantConfigurationMedia) {

        // This is the same call as in PUT except that save's last argument is true. Whatever that
        // flag changes in the service is the only behavioural difference between PATCH and PUT.
        return tenantConfigurationService.save(tenantId, tenantConfigurationMapper.fromVIDBConfigurationMedia(tenantConfigurationMedia, jsonMappingContext), true)
                .thenAccept(savedConfig -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.horizon.manager.vidb.configuration+json")
                        .entity(tenantConfigurationMapper.fromVIDBConfiguration(savedConfig, jsonMappingContext))
                        .end(routingContext));
    }
}
