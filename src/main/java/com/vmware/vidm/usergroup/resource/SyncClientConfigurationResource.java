/*
 * Serves reading, replacing and deleting one sync client configuration, picked by the clientId
 * path segment and scoped to the tenant taken from the request context. Each handler checks the
 * inherited disableNonBrokerSyncClientApi flag first. It then chains an asynchronous
 * SyncClientConfigurationService call with SyncClientConfigurationMapper, which converts between
 * the SyncClientConfigurationMedia wire form and the SyncClientConfiguration model. The reply is
 * written straight to the Vert.x RoutingContext, so the returned CompletableFuture<Void> carries
 * no data. Failures reach a failure builder whose withMapping calls turn chosen exception types
 * into HTTP statuses. In this file the bare name Response is the JAX-RS type, and the vidm reply
 * helper is written fully qualified.
 */
package com.vmware.vidm.usergroup.resource;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.persistence.exceptions.OptimisticLockingException;
import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.SyncClientConfigurationMedia;
import com.vmware.vidm.usergroup.mapper.mapstruct.SyncClientConfigurationMapper;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationIdMismatchException;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationInvalidStateException;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationNotFoundException;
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
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Handles a single sync client configuration addressed by the clientId path segment. Every
 * endpoint first checks disableNonBrokerSyncClientApi, and when it is set answers through
 * failAndReturnNotFound without touching the service.
 */
@Component
@Path("/usergroup/syncclientconfigurations/{clientId}")
@RolesAllowed("admin")
@Tag(name = "syncclientconfigurations", description = "Resource for managing SyncClientConfigurations")
@Validated
public class SyncClientConfigurationResource extends AbstractBaseResource {
    /**
     * Message key reported when a clientId path value fails the single-line, 255-character text
     * constraint on any endpoint of this class.
     */
    public static final String MESSAGE_SYNCCLIENTCONFIGURATION_INVALID_CLIENTID =
            "syncclientconfiguration.invalid.clientid";

    /**
     * Gives get, update and delete, each returning a CompletableFuture that the handlers chain on
     * rather than block on. The future from get holds an Optional, which is why an empty result
     * has to be turned into an exception below.
     */
    @Autowired
    private SyncClientConfigurationService syncClientConfigurationService;

    /**
     * Converts the incoming media to the model for update, and the model back to media for
     * replies; the outgoing conversion also receives rc and tenantId, not just the model.
     */
    @Autowired
    private SyncClientConfigurationMapper syncClientConfigurationMapper;

    /**
     * Answers 200 with the mapped configuration. The lookup is started on the inherited executor,
     * and an empty Optional becomes SyncClientConfigurationNotFoundException, which the failure
     * mapping turns into 404. Any other exception goes to the failure builder with no status
     * mapping of its own. For example, a GET for clientId abc that the service cannot find for
     * this tenant ends as a 404, not as an empty 200.
     */
    @GET
    @Produces("application/vnd.vmware.vidm.usergroup.syncclientconfiguration+json")
    @Operation(summary = "Get a SyncClientConfiguration by clientId.")
    @ProtectedApi(
            resource = "vrn:dm:directory/enterprise/*",
            actions = "dm:read"
    )
    @ApiResponses({
            // Only 200 and 404 are documented, matching the single exception mapping in the
            // handler below.
            @ApiResponse(
                    responseCode = "200",
                    description = "SyncClientConfiguration info.",
                    content = {
                            @Content(
                                    mediaType = "application/vnd.vmware.vidm.usergroup.syncclientconfiguration+json",
                                    schema = @Schema(implementation = SyncClientConfigurationMedia.class)
                            )
                    }
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "SyncClientConfiguration not found in the system."
            )
    })
    public CompletableFuture<Void> getSyncClientConfiguration(
            @Parameter(hidden = true) RoutingContext rc,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(
                    required = true,
                    description = "ClientId of the SyncClientConfiguration."
            ) @SafeSingleLineTextConstraint(max = 255, message = MESSAGE_SYNCCLIENTCONFIGURATION_INVALID_CLIENTID)
            @PathParam("clientId")
                    String clientId) {
        // With the flag set, the endpoint answers as if the configuration were absent, not as
        // forbidden.
        if (disableNonBrokerSyncClientApi) {
            // Nothing after this return runs, so no executor task is scheduled and the mapper is
            // never called.
            return failAndReturnNotFound(rc);
        }
        // The service returns its own future, so supplyAsync yields a future of a future;
        // thenCompose(Function.identity()) flattens it to the Optional result.
        return CompletableFuture.supplyAsync(() ->
                        syncClientConfigurationService.get(tenantId, clientId), executor)
                .thenCompose(Function.identity())
                .thenApply(optionalSyncClientConfiguration ->
                        optionalSyncClientConfiguration
                                .orElseThrow(() -> SyncClientConfigurationNotFoundException.withClientId(clientId)))
                .thenAccept(clientConfiguration -> com.vmware.vidm.common.vertx.Response.create()
                        .type("application/vnd.vmware.vidm.usergroup.syncclientconfiguration+json")
                        .entity(syncClientConfigurationMapper
                                .toSyncClientConfigurationMedia(clientConfiguration, rc, tenantId))
                        .end(rc))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(rc)
                        .withMapping(SyncClientConfigurationNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    /**
     * Replaces the stored configuration with the request body and answers 200 with the result of
     * update, mapped back to media. A path clientId and body clientId that differ give 400, and an
     * unknown configuration gives 404. An optimistic-locking clash, an already-existing
     * configuration or an invalid state each give 409. For example, a PUT on clientId abc with a
     * body whose clientId is xyz fails with 400 before the service is called.
     */
    @PUT
    @Consumes("application/vnd.vmware.vidm.usergroup.syncclientconfiguration+json")
    @Produces("application/vnd.vmware.vidm.usergroup.syncclientconfiguration+json")
    @Operation(summary = "Updates a SyncClientConfiguration")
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
                    description = "Returns updated sync client configuration",
                    content = @Content(schema = @Schema(implementation = SyncClientConfigurationMedia.class))
            ),
            @ApiResponse(responseCode = "404", description = "SyncClientConfiguration not found."),
            @ApiResponse(responseCode = "409", description = "SyncClientConfigurations was concurrently modified by "
                    +
                    "another user, has already existing name or default domain is not found.")})
    public CompletableFuture<Void> updateSyncClientConfiguration(
            @Parameter(hidden = true) RoutingContext rc,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(
                    required = true,
                    description = "ClientId of the SyncClientConfiguration"
            ) @SafeSingleLineTextConstraint(max = 255, message = MESSAGE_SYNCCLIENTCONFIGURATION_INVALID_CLIENTID)
            @PathParam("clientId")
                    String clientId,
            @Valid SyncClientConfigurationMedia syncClientConfigurationMedia) {
        // Same flag gate as the GET.
        if (disableNonBrokerSyncClientApi) {
            // This check comes before the body is looked at, so while the flag is set even a body
            // with a mismatched clientId gets 404 rather than 400.
            return failAndReturnNotFound(rc);
        }
        // Validation and mapping run on the executor. thenComposeAsync then starts update on the
        // executor too and unwraps its future, so res below is the updated configuration itself.
        return CompletableFuture.supplyAsync(() -> {
            // The clientId in the path and the one in the body must match, or the request fails
            // with 400. A null body clientId never equals the path value. The check runs inside
            // supplyAsync, so the exception fails the future and reaches the mapping below instead
            // of escaping the method.
            if (!Objects.equals(clientId, syncClientConfigurationMedia.getClientId())) {
                // The exception is built from the body's clientId, not the path's: with path abc
                // and body xyz it carries xyz, and with a body clientId of null it carries null.
                throw SyncClientConfigurationIdMismatchException.withClientId(
                        syncClientConfigurationMedia.getClientId());
            }
            // Tenant comes from the request context, not the body, so a caller cannot update
            // another tenant's configuration by naming it in the payload.
            return syncClientConfigurationMapper.toSyncClientConfiguration(syncClientConfigurationMedia)
                    .withTenantId(tenantId);
        }, executor).thenComposeAsync(
                syncClientConfiguration -> syncClientConfigurationService.update(syncClientConfiguration), executor)
        .thenAccept(res -> com.vmware.vidm.common.vertx.Response.ok()
                .entity(syncClientConfigurationMapper.toSyncClientConfigurationMedia(res, rc, tenantId))
                .type("application/vnd.vmware.vidm.usergroup.syncclientconfiguration+json")
                .end(rc))
        .exceptionally(com.vmware.vidm.common.vertx.Response.failure(rc)
                .withMapping(SyncClientConfigurationIdMismatchException.class, Response.Status.BAD_REQUEST)
                .withMapping(SyncClientConfigurationNotFoundException.class, Response.Status.NOT_FOUND)
                .withMapping(OptimisticLockingException.class, Response.Status.CONFLICT)
                .withMapping(SyncClientConfigurationAlreadyExistsException.class, Response.Status.CONFLICT)
                .withMapping(SyncClientConfigurationInvalidStateException.class, Response.Status.CONFLICT)::fail);
    }

    /**
     * Removes the configuration for this tenant and clientId and answers 204 with no body. A
     * SyncClientConfigurationNotFoundException from the service becomes 404, and other exceptions
     * go to the failure builder unmapped.
     */
    @DELETE
    @Operation(summary = "Delete a SyncClientConfiguration by clientId.")
    @ProtectedApi(
            resource = "vrn:dm:directory/enterprise/*",
            actions = "dm:manageEnterpriseDirectory"
    )
    @ApiResponses({
            // Documents 204 rather than 200, since the success reply below sets NO_CONTENT and no
            // entity.
            @ApiResponse(
                    responseCode = "204",
                    description = "SyncClientConfiguration deleted successfully."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "SyncClientConfiguration not found."
            )
    })
    public CompletableFuture<Void> deleteSyncClientConfiguration(
            @Parameter(hidden = true) RoutingContext rc,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(
                    required = true,
                    description = "clientId"
            ) @SafeSingleLineTextConstraint(max = 255, message = MESSAGE_SYNCCLIENTCONFIGURATION_INVALID_CLIENTID)
            @PathParam("clientId")
                    String clientId
    ) {
        // This is the same flag gate as the other handlers, and it comes before delete is called,
        // so nothing is removed while the flag is set.
        if (disableNonBrokerSyncClientApi) {
            return failAndReturnNotFound(rc);
        }
        // The delete starts on the calling thread. Only the 204 reply, which has no body, is
        // written on the executor.
        return syncClientConfigurationService.delete(tenantId, clientId).thenAcceptAsync(ignored -> {
            // The value the delete future completes with is ignored. The reply uses create() with
            // an explicit NO_CONTENT status instead of ok(), and sets no type or entity.
            com.vmware.vidm.common.vertx.Response.create()
                    .status(Response.Status.NO_CONTENT)
                    .end(rc);
        }, executor).exceptionally(com.vmware.vidm.common.vertx.Response.failure(rc)
                .withMapping(SyncClientConfigurationNotFoundException.class, Response.Status.NOT_FOUND)::fail);

    }
}
