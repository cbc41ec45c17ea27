/*
 * Serves an operator-only REST endpoint that reads, updates and deletes one configuration
 * attribute of one tenant, with both named in the URL path. Each handler follows the same order:
 * on the shared executor it first checks the attribute name with tenantConfigProvider, then calls
 * acsTenantConfigService, then writes the reply to the Vert.x RoutingContext. If the check fails,
 * the service is never called. Failures are mapped to HTTP status codes in the final exceptionally
 * stage: InvalidConfigException gives 400 and ConfigException gives 500.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.AcsTenantConfigMedia;
import com.vmware.vidm.accesscontrol.config.ACSOwnedTenantConfigService;
import com.vmware.vidm.accesscontrol.config.TenantConfigProvider;
import com.vmware.vidm.accesscontrol.exceptions.ConfigException;
import com.vmware.vidm.accesscontrol.exceptions.InvalidConfigException;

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
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The path template binds both the tenant and the attribute name, so all three handlers act on
 * exactly one attribute of one tenant. The class-level RolesAllowed limits every handler to
 * callers with the operator role.
 */
@Component
@RolesAllowed("operator")
@Path("/acs/config/tenant/{tenant}/{id}")
@Tag(name= "acsTenant", description = "Endpoints for acs tenant config items")
public class AcsTenantConfigResource extends AbstractBaseResource{
    /**
     * Does the actual reads, writes and deletes. It is called only after isACSOwnedConfig has
     * passed for the attribute name.
     */
    private final ACSOwnedTenantConfigService acsTenantConfigService;
    /**
     * Used only for the allow check in isACSOwnedConfig, never to read values.
     */
    private final TenantConfigProvider tenantConfigProvider;
    /**
     * Both collaborators arrive through this constructor. Because the fields are final, the class
     * has no usable state before injection.
     */
    @Autowired
    public AcsTenantConfigResource(ACSOwnedTenantConfigService acsGlobalConfigService, TenantConfigProvider globalConfigProvider) {
        acsTenantConfigService = acsGlobalConfigService;
        tenantConfigProvider = globalConfigProvider;
    }

    /**
     * Returns the stored value for the tenant and attribute as AcsTenantConfigMedia. For example,
     * for /acs/config/tenant/t1/attrA the check runs on "attrA", then
     * getACSTenantConfigValue("t1", "attrA") runs, and the reply echoes "attrA", the value and
     * "t1".
     */
    @GET
    @Produces("application/vnd.vmware.horizon.manager.acs.tenant.config+json")
    @Operation(summary = "Get a Tenant config item")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Get of tenant config item successful",
                    content = @Content(mediaType = "application/vnd.vmware.horizon.manager.acs.tenant.config+json", schema = @Schema(implementation = AcsTenantConfigMedia.class))),
            @ApiResponse(responseCode = "400", description = "Invalid attribute"),
            @ApiResponse(responseCode = "500", description = "Internal error. Error fetching tenant config item")
    })
    public CompletableFuture<Void> getACSTenantConfig(@Parameter(hidden = true) final RoutingContext routingContext,
                                                      @Parameter(required = true, description = "tenant the configs item belong to")
                                                      @PathParam("tenant") final String tenantId,
                                                      @Parameter(required = true, description = "tenant config attribute name.")
                                                      @PathParam("id") final String attributeName){

        // The check runs inside runAsync, so its exception fails this first stage.
        // thenComposeAsync and thenAccept are then skipped, and the exception goes straight to
        // exceptionally, which replies with 400.
        return CompletableFuture.runAsync(() -> isACSOwnedConfig(attributeName), executor)
                .thenComposeAsync(ignored -> acsTenantConfigService.getACSTenantConfigValue(tenantId, attributeName), executor)
                .thenAccept(value -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.horizon.manager.acs.tenant.config+json")
                        .entity(new AcsTenantConfigMedia(attributeName,value, tenantId))
                        .end(routingContext)
                )
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(InvalidConfigException.class, Response.Status.BAD_REQUEST)
                        .withMapping(ConfigException.class, Response.Status.INTERNAL_SERVER_ERROR)::fail);
    }

    /**
     * Saves a new value for the tenant and attribute. The reply carries the value returned by the
     * save, not the value that was sent in the request body.
     */
    @POST
    @Produces("application/vnd.vmware.horizon.manager.acs.tenant.config+json")
    @Consumes("application/vnd.vmware.horizon.manager.acs.tenant.config+json")
    @Operation(summary = "Update a tenant config item")
    @RequestBody(
            required = true,
            content = @Content(
                    mediaType = "application/vnd.vmware.horizon.manager.acs.tenant.config+json",
                    schema = @Schema(implementation = AcsTenantConfigMedia.class)
            )
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Update Successful",
                    content = @Content(schema = @Schema(implementation = AcsTenantConfigMedia.class))),
            @ApiResponse(responseCode = "400", description = "Invalid attribute"),
            @ApiResponse(responseCode = "500", description = "Update config item failed.")
    })
    public CompletableFuture<Void> updateACSTenantConfig(@Parameter(hidden = true) final RoutingContext routingContext,
                                                         @Parameter(required = true, description = "tenant the configs item belong to")
                                                         @PathParam("tenant") final String tenantId,
                                                         @Parameter(description = "Tenant config attribute name", required = true)
                                                         @PathParam("id")    final String attributeName,
                                                         @Parameter(description = "ACS Tenant Config Media", required = true)
                                                         final AcsTenantConfigMedia acsTenantConfigMedia) {
        // Only getValue() is read from the body. The tenant and attribute name in the reply come
        // from the path, so any name or tenant inside the body plays no part here.
        return CompletableFuture.runAsync(() -> isACSOwnedConfig(attributeName), executor)
                .thenComposeAsync(ignored -> acsTenantConfigService.saveACSTenantConfigValue(tenantId, attributeName, acsTenantConfigMedia.getValue()), executor)
                .thenAccept(value -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.horizon.manager.acs.tenant.config+json")
                        .entity(new AcsTenantConfigMedia(attributeName,value, tenantId))
                        .end(routingContext)
                )
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(InvalidConfigException.class, Response.Status.BAD_REQUEST)
                        .withMapping(ConfigException.class, Response.Status.INTERNAL_SERVER_ERROR)::fail);
    }

    /**
     * Removes the tenant's attribute. It has no Produces annotation because the success reply has
     * no entity.
     */
    @DELETE
    @Operation(summary = "Delete a tenant config item")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Delete Successful",
                    content = @Content(schema = @Schema(implementation = com.vmware.vidm.common.vertx.Response.class))),
            @ApiResponse(responseCode = "400", description = "Invalid attribute"),
            @ApiResponse(responseCode = "500", description = "Delete config item failed.")
    })
    public CompletableFuture<Void> deleteACSTenantConfig(@Parameter(hidden = true) final RoutingContext routingContext,
                                                         @Parameter(required = true, description = "tenant the configs item belong to")
                                                         @PathParam("tenant") final String tenantId,
                                                         @Parameter(description = "Tenant config attribute name\"", required = true)
                                                         @PathParam("id") final String attributeName){
        // Whatever deleteACSTenantConfig completes with is ignored, and a bare 200 is sent. A
        // rejected name or a ConfigException goes through the same status mapping as GET and POST.
        return CompletableFuture.runAsync(() -> isACSOwnedConfig(attributeName), executor)
                .thenComposeAsync(ignored -> acsTenantConfigService.deleteACSTenantConfig(tenantId, attributeName), executor)
                .thenAccept(value -> com.vmware.vidm.common.vertx.Response.ok().end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(InvalidConfigException.class, Response.Status.BAD_REQUEST)
                        .withMapping(ConfigException.class, Response.Status.INTERNAL_SERVER_ERROR)::fail);
    }

    /**
     * Returns nothing and signals rejection only by throwing. That is why callers run it inside
     * runAsync: the exception then becomes a failed future instead of escaping the handler. It
     * reads no tenant, so the allow list depends only on the attribute name.
     */
    private void isACSOwnedConfig(String attributeName) {
        boolean isValid = tenantConfigProvider.isConfigItemAllowed(attributeName);
        if(!isValid) {
            // For an attribute name the provider does not allow, this exception reaches
            // exceptionally and becomes a 400 reply.
            throw InvalidConfigException.configNotFound();
        }
    }
}
