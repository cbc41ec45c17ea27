/*
 * Provides operator-only get, update and delete endpoints for a single global configuration item
 * named by the path. Each request first checks on the business executor that the provider allows
 * the name, then calls the config service, then writes the response. A disallowed name throws
 * InvalidConfigException, which fails the chain, skips the service call and is mapped to 400,
 * while ConfigException is mapped to 500.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.AcsGlobalConfigMedia;
import com.vmware.vidm.accesscontrol.config.ACSOwnedGlobalConfigService;
import com.vmware.vidm.accesscontrol.config.GlobalConfigProvider;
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
 * The role check applies to every method, and the {id} path segment is bound to attributeName in
 * each of them.
 */
@Component
@RolesAllowed("operator")
@Path("/acs/config/global/{id}")
@Tag(name = "acsConfig", description = "Endpoints for acs global config items")
public class AcsGlobalConfigResource extends AbstractBaseResource {

    /**
     * Reads, saves and deletes item values; it is reached only after the name check has passed.
     */
    private final ACSOwnedGlobalConfigService acsGlobalConfigService;
    /**
     * Decides which attribute names these endpoints may touch.
     */
    private GlobalConfigProvider globalConfigProvider;

    @Autowired
    public AcsGlobalConfigResource(final ACSOwnedGlobalConfigService acsGlobalConfigService, GlobalConfigProvider globalConfigProvider) {
        this.acsGlobalConfigService = acsGlobalConfigService;
        this.globalConfigProvider = globalConfigProvider;
    }

    @GET
    @Produces("application/vnd.vmware.horizon.manager.acs.global.config+json")
    @Operation(summary = "Get a global config item")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Get of global config item successful",
                    content = @Content(mediaType = "application/vnd.vmware.horizon.manager.acs.global.config+json",
                            schema = @Schema(implementation = AcsGlobalConfigMedia.class))
            ),
            @ApiResponse(responseCode = "400", description = "Invalid attribute"),
            @ApiResponse(responseCode = "500", description = "Internal error. Error fetching global config item")
    })
    public CompletableFuture<Void> getACSGlobalConfig(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(required = true, description = "global attribute name.") @PathParam("id") final String attributeName) {

        // Example: a GET for an allowed name "x" runs the check, fetches the value from the
        // service and answers 200 with media holding "x" and that value; for a disallowed name the
        // check throws, so the fetch never runs and the client gets 400.
        return CompletableFuture
                .runAsync(() -> isACSOwnedConfig(attributeName), executor)
                .thenComposeAsync(v -> acsGlobalConfigService.getACSConfigValue(attributeName), executor)
                .thenAccept(value -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.horizon.manager.acs.global.config+json")
                        .entity(new AcsGlobalConfigMedia(attributeName, value))
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response
                        .failure(routingContext)
                        .withMapping(InvalidConfigException.class, Response.Status.BAD_REQUEST)
                        .withMapping(ConfigException.class, Response.Status.INTERNAL_SERVER_ERROR)::fail);
    }

    @POST
    @Produces("application/vnd.vmware.horizon.manager.acs.global.config+json")
    @Consumes("application/vnd.vmware.horizon.manager.acs.global.config+json")
    @Operation(summary = "Update a global config item")
    @RequestBody(required = true, content = @Content(mediaType = "application/vnd.vmware.horizon.manager.acs.global.config+json",
            schema = @Schema(implementation = AcsGlobalConfigMedia.class)))
    @ApiResponses({
            @ApiResponse(responseCode = "200",
                    description = "Update Successful",
                    content = @Content(schema = @Schema(implementation = AcsGlobalConfigMedia.class))),
            @ApiResponse(responseCode = "400", description = "Invalid attribute"),
            @ApiResponse(responseCode = "500", description = "Update config item failed.")
    })
    public CompletableFuture<Void> updateACSGlobalConfig(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(description = "ACSGlobalConfigMedia", required = true)
            @PathParam("id") final String attributeName,
            @Parameter(description = "ACS Global Config Media", required = true) final AcsGlobalConfigMedia acsGlobalConfigMedia) {

        // The attribute name comes from the path and only getValue is read from the body; the
        // response carries the value returned by the save, not the one sent in the body.
        return CompletableFuture
                .runAsync(() -> isACSOwnedConfig(attributeName), executor)
                .thenComposeAsync(v -> acsGlobalConfigService.saveACSGlobalConfig(attributeName, acsGlobalConfigMedia.getValue()), executor)
                .thenAccept(value -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.horizon.manager.acs.global.config+json")
                        .entity(new AcsGlobalConfigMedia(attributeName, value))
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response
                        .failure(routingContext)
                        .withMapping(InvalidConfigException.class, Response.Status.BAD_REQUEST)
                        .withMapping(ConfigException.class, Response.Status.INTERNAL_SERVER_ERROR)::fail);
    }

    @DELETE
    @Operation(summary = "Delete a global config item")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Delete Successful",
                    content = @Content(schema = @Schema(implementation = com.vmware.vidm.common.vertx.Response.class))),
            @ApiResponse(responseCode = "400", description = "Invalid attribute"),
            @ApiResponse(responseCode = "500", description = "Delete config item failed.")
    })
    public CompletableFuture<Void> deleteACSGlobalConfig(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(description = "ACSGlobalConfigMedia", required = true)
            @PathParam("id") final String attributeName) {

        // The service result is ignored and a 200 with no entity is returned; the same name check
        // runs first, so the delete call is never made for a disallowed name.
        return CompletableFuture
                .runAsync(() -> isACSOwnedConfig(attributeName), executor)
                .thenComposeAsync( v -> acsGlobalConfigService.deleteACSGlobalConfig(attributeName), executor)
                .thenAccept(value -> com.vmware.vidm.common.vertx.Response.ok().end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response
                        .failure(routingContext)
                        .withMapping(InvalidConfigException.class, Response.Status.BAD_REQUEST)
                        .withMapping(ConfigException.class, Response.Status.INTERNAL_SERVER_ERROR)::fail);
    }

    /**
     * Acts as a guard: it returns nothing when the name is allowed and throws
     * InvalidConfigException.configNotFound otherwise; running it inside runAsync turns that
     * exception into a failed future that the exceptionally handler maps to a response.
     */
    private void isACSOwnedConfig(String attributeName) {
        boolean isValid = globalConfigProvider.isConfigItemAllowed(attributeName);
        if (!isValid) {
            throw InvalidConfigException.configNotFound();
        }
    }
}
