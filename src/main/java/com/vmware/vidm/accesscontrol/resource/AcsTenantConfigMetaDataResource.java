/*
 * Serves operator-only GET and PUT requests that read or save a single tenant config attribute
 * named by the path, and writes each reply straight into the Vert.x routing context. Every request
 * runs the same three stages on the executor inherited from AbstractBaseResource: an allow-list
 * check against the tenant config provider, a call into the metadata service whose future is
 * flattened into the chain, and a final stage that wraps the attribute name and the service's
 * result in AcsTenantConfigMetadataMedia. A failure in any stage skips the later ones and lands in
 * one shared handler that maps InvalidConfigException to 400 and ConfigException to 500. The two
 * injected collaborators are held in final fields and are the only state the endpoints share.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.AcsTenantConfigMetadataMedia;
import com.vmware.vidm.accesscontrol.config.ACSOwnedTenantConfigMetadataService;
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
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Operator-only endpoints. The {id} path segment is the tenant config attribute name, not a
 * numeric id.
 */
@Component
@RolesAllowed("operator")
@Path("/acs/metadata/config/tenant/{id}")
@Tag(name = "acsTenantMetadata", description = "Endpoints for acs tenant config metadata")
public class AcsTenantConfigMetaDataResource extends AbstractBaseResource {

    /**
     * Performs the actual read and save; both of its methods return a future, which the endpoints
     * compose rather than block on.
     */
    private final ACSOwnedTenantConfigMetadataService acsOwnedTenantConfigMetadataService;
    /**
     * Consulted only by the allow-list check, before any read or save is attempted.
     */
    private final TenantConfigProvider tenantConfigProvider;

    /**
     * Constructor injection keeps both collaborators final; the second parameter is stored as the
     * tenant config provider even though it is named globalConfigProvider.
     */
    @Autowired
    public AcsTenantConfigMetaDataResource(ACSOwnedTenantConfigMetadataService acsOwnedTenantMetadataService,
                                           TenantConfigProvider globalConfigProvider) {
        this.acsOwnedTenantConfigMetadataService = acsOwnedTenantMetadataService;
        this.tenantConfigProvider = globalConfigProvider;
    }


    /**
     * Reads one config attribute and writes the reply straight to the routing context, so the
     * returned future carries no value. An attribute not allowed by the tenant config provider
     * fails the first stage, so the metadata service is never called for it.
     */
    @GET
    @Produces("application/vnd.vmware.horizon.manager.acs.tenant.config.metadata+json")
    @Operation(summary = "Get a Tenant config metadata item")
    @ApiResponses({
            // The documented 200 body matches what the final stage builds: the path's attribute
            // name paired with the value the service returned.
            @ApiResponse(responseCode = "200", description = "Get of tenant config metadata item successful", content = @Content(mediaType = "application/vnd.vmware.horizon.manager.acs.tenant.config.metadata+json", schema = @Schema(implementation = AcsTenantConfigMetadataMedia.class))),
            @ApiResponse(responseCode = "400", description = "Invalid attribute"),
            @ApiResponse(responseCode = "500", description = "Internal error. Error fetching tenant config metadata item")
    })

    public CompletableFuture<Void> getACSTenantConfigMetadata(@Parameter(hidden = true) final RoutingContext routingContext,
                                                              @Parameter(required = true, description = "Tenant config metadata attribute name.")
                                                              @PathParam("id") final String attributeName) {
        // runAsync moves the check off the caller's thread, and thenComposeAsync flattens the
        // service's future so thenAccept receives the plain value rather than a nested future. For
        // example, if an attribute "foo" is not allowed, the check throws, the compose and accept
        // stages never run, and exceptionally passes the failure to the mapper, which answers 400.
        // A failing service future instead maps to 500 when it carries a ConfigException.
        return
                CompletableFuture.runAsync(() -> isACSOwnedConfig(attributeName), executor)
                .thenComposeAsync(ignored ->   acsOwnedTenantConfigMetadataService.getACSTenantConfigMetadata(attributeName), executor)
                .thenAccept(config -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.horizon.manager.acs.tenant.config.metadata+json")
                        .entity(new AcsTenantConfigMetadataMedia(attributeName,config)).end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(InvalidConfigException.class, Response.Status.BAD_REQUEST)
                        .withMapping(ConfigException.class, Response.Status.INTERNAL_SERVER_ERROR)::fail);
    }

    /**
     * Saves one config attribute. The name comes from the path and only the value is taken from
     * the body. The same allow-list check runs first, so nothing is saved for a disallowed name.
     */
    @PUT
    @Produces("application/vnd.vmware.horizon.manager.acs.tenant.config.metadata+json")
    @Consumes("application/vnd.vmware.horizon.manager.acs.tenant.config.metadata+json")
    @Operation(summary = "Update a tenant config metadata item")
    @RequestBody(required = true, content = @Content(mediaType = "application/vnd.vmware.horizon.manager.acs.tenant.config.metadata+json", schema = @Schema(implementation = AcsTenantConfigMetadataMedia.class)))
    @ApiResponses({
            // The echoed body holds whatever value saveACSTenantConfigMetadata returns, which is
            // not necessarily the value that was sent.
            @ApiResponse(responseCode = "200", description = "Update Successful", content = @Content(schema = @Schema(implementation = AcsTenantConfigMetadataMedia.class))),
            @ApiResponse(responseCode = "400", description = "Invalid attribute"),
            @ApiResponse(responseCode = "500", description = "Update config item failed.")
    })

    public CompletableFuture<Void> updateACSTenantConfigMetadata(@Parameter(hidden = true) final RoutingContext routingContext,
                                                                 @Parameter(description = "Tenant Config Metadata name",  required = true)
                                                                 @PathParam("id") final String attributeName,
                                                                 @Parameter(description = "Tenant Config Metadata value", required = true)
                                                                 final AcsTenantConfigMetadataMedia acsTenantConfigMetadataMedia) {
        // getValue is called inside the compose lambda, so a null body fails that stage and
        // reaches the same failure handler instead of throwing on the caller's thread.
        return CompletableFuture
                .runAsync(() ->  isACSOwnedConfig(attributeName), executor)
                .thenComposeAsync(ignored ->    acsOwnedTenantConfigMetadataService.saveACSTenantConfigMetadata(attributeName, acsTenantConfigMetadataMedia.getValue()), executor)
                .thenAccept(config -> com.vmware.vidm.common.vertx.Response.ok().type("application/vnd.vmware.horizon.manager.acs.tenant.config.metadata+json")
                        .entity(new AcsTenantConfigMetadataMedia(attributeName,config)).end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(InvalidConfigException.class, Response.Status.BAD_REQUEST)
                        .withMapping(ConfigException.class,
                                Response.Status.INTERNAL_SERVER_ERROR)::fail);
    }

    /**
     * Throws instead of returning a flag so the runAsync stage fails and the following stages are
     * skipped. The resulting configNotFound error is mapped to 400 by both endpoints.
     */
    private void isACSOwnedConfig(String attributeName) {
        // Given an attribute name, the provider's answer alone decides whether either endpoint
        // goes on to the metadata service.
        final boolean isValid = tenantConfigProvider.isConfigItemAllowed(attributeName);
        if (!isValid) {
            // Thrown inside the runAsync lambda, so it reaches the chain as a failed future rather
            // than escaping the endpoint method.
            throw InvalidConfigException.configNotFound();
        }
    }
}
