/*
 * Serves the collection of sync client configurations: GET lists the configurations of the
 * caller's tenant, and POST creates one. Both handlers check the inherited
 * disableNonBrokerSyncClientApi flag first. They then call SyncClientConfigurationService
 * asynchronously, convert results with SyncClientConfigurationMapper, and write the reply straight
 * to the Vert.x RoutingContext, so the returned CompletableFuture<Void> carries no data. Here the
 * bare name Response is the vidm reply helper, and JAX-RS statuses are written with their full
 * jakarta name, the reverse of SyncClientConfigurationResource.
 */
package com.vmware.vidm.usergroup.resource;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.SyncClientConfigurationListMedia;
import com.vmware.vidm.usergroup.SyncClientConfigurationMedia;
import com.vmware.vidm.usergroup.mapper.mapstruct.SyncClientConfigurationMapper;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationInvalidStateException;
import com.vmware.vidm.usergroup.service.SyncClientConfigurationService;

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

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Collection endpoint for sync client configurations: list all for the tenant, or create one.
 * Operations on a single clientId are in SyncClientConfigurationResource.
 */
@Component
@Path("/usergroup/syncclientconfigurations")
@RolesAllowed("admin")
@Tag(name = "syncclientconfigurations", description = "Resource for managing SyncClientConfigurations")
@Validated
public class SyncClientConfigurationsResource extends AbstractBaseResource {

    /**
     * Gives getAll for listing and save for creation; both return futures that are chained on
     * below.
     */
    @Autowired
    private SyncClientConfigurationService syncClientConfigurationService;

    /**
     * Turns a request body into the model before saving. It maps the list through toListMedia and
     * a saved model through toSyncClientConfigurationMedia, each given rc and tenantId.
     */
    @Autowired
    private SyncClientConfigurationMapper syncClientConfigurationMapper;

    /**
     * Reading the list is protected on "vrn:dm:*", a wider resource than the per-configuration
     * endpoints use.
     */
    @GET
    @Produces("application/vnd.vmware.vidm.usergroup.syncclientconfigurations.list+json")
    @Operation(summary = "Get all SyncClientConfiguration.")
    @ProtectedApi(
            resource = "vrn:dm:*",
            actions = "dm:read"
    )
    @ApiResponse(
            responseCode = "200",
            description = "Returns list of SyncClientConfigurations.",
            content = @Content(schema = @Schema(implementation = SyncClientConfigurationListMedia.class)))
    public CompletableFuture<Void> getSyncClientConfigurations(
            @Parameter(hidden = true) RoutingContext rc,
            @Parameter(hidden = true) @TenantId String tenantId) {
        // As with the per-configuration handlers, a set flag makes the list answer 404 rather than
        // an empty list. Past this gate, getAll is called directly on the calling thread with no
        // supplyAsync. Its exceptionally step casts the failure builder's result to Void instead
        // of using a method reference.
        if (disableNonBrokerSyncClientApi) {
            // The helper receives only rc, so the tenant's configurations are never read while the
            // flag is set.
            return failAndReturnNotFound(rc);
        }
        // Configurations are only ever read for the tenant from the request context. Every failure
        // goes to the generic failure handler, since no exception is mapped to a specific status
        // here.
        return syncClientConfigurationService.getAll(tenantId)
                .thenAccept(clientConfigurations -> Response.ok()
                        .type("application/vnd.vmware.vidm.usergroup.syncclientconfigurations.list+json")
                        .entity(syncClientConfigurationMapper.toListMedia(clientConfigurations, rc, tenantId))
                        .end(rc))
                .exceptionally(exception -> (Void) Response.failure(rc).fail(exception));
    }

    /**
     * Creates a configuration from the body and answers 200, not 201. The reply is built from the
     * object save returns, not from the request body. Mapping and the save call are both started
     * on the inherited executor, and thenComposeAsync unwraps the future from save so that res is
     * the stored configuration. An already-existing configuration and an invalid state both map to
     * 409; any other exception reaches the failure builder with no status mapping here. For
     * example, a body whose configuration save reports as already present yields
     * SyncClientConfigurationAlreadyExistsException and a 409.
     */
    @POST
    @Consumes("application/vnd.vmware.vidm.usergroup.syncclientconfiguration+json")
    @Produces("application/vnd.vmware.vidm.usergroup.syncclientconfiguration+json")
    @Operation(summary = "Creates a SyncClientConfiguration")
    @ProtectedApi(resource = "vrn:dm:directory/enterprise/*", actions = "dm:manageEnterpriseDirectory")
    @RequestBody(required = true,
            content = {
                    @Content(
                            mediaType = "application/vnd.vmware.vidm.usergroup.syncclientconfiguration+json",
                            schema = @Schema(implementation = SyncClientConfigurationMedia.class)
                    )
            }
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "Returns created sync client configuration",
                    content = @Content(schema = @Schema(implementation = SyncClientConfigurationMedia.class))),
            @ApiResponse(responseCode = "400", description = "Invalid request."),
            @ApiResponse(responseCode = "409", description = "SyncClientConfiguration already exists")
    })
    public CompletableFuture<Void> createSyncClientConfiguration(
            @Parameter(hidden = true)
                    RoutingContext rc,
            @Parameter(hidden = true)
            @TenantId
                    String tenantId,
            @Valid
                    SyncClientConfigurationMedia syncClientConfigurationMedia) {
        // With the flag set, creation answers 404 like the other endpoints.
        if (disableNonBrokerSyncClientApi) {
            // Returning before the supplyAsync below means the body is never mapped and save is
            // never called, whatever the payload holds.
            return failAndReturnNotFound(rc);
        }
        // There is no path clientId to compare against, so the body is mapped as given. Only the
        // tenant is overwritten with the caller's tenant before saving.
        return CompletableFuture.supplyAsync(() ->
                        syncClientConfigurationMapper.toSyncClientConfiguration(syncClientConfigurationMedia)
                                .withTenantId(tenantId),
            executor).thenComposeAsync(syncClientConfiguration ->
                syncClientConfigurationService.save(syncClientConfiguration), executor)
                .thenAccept(res -> Response.ok()
                            .entity(syncClientConfigurationMapper.toSyncClientConfigurationMedia(res, rc, tenantId))
                            .type("application/vnd.vmware.vidm.usergroup.syncclientconfiguration+json")
                            .end(rc))
                    .exceptionally(Response.failure(rc)
                        .withMapping(SyncClientConfigurationAlreadyExistsException.class,
                                jakarta.ws.rs.core.Response.Status.CONFLICT)
                        .withMapping(SyncClientConfigurationInvalidStateException.class,
                                jakarta.ws.rs.core.Response.Status.CONFLICT)::fail);
    }
}
