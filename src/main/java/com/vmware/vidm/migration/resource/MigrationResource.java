/*
 * Exposes the admin-only migration REST endpoints under /migration and hands each request to
 * MigrationService. Every handler follows one pattern. It calls a service method that returns a
 * CompletableFuture. On success it writes the result to the Vert.x RoutingContext as a 200 JSON
 * response, or as a 204 for credential cleanup. On failure it passes the throwable to a failure
 * responder that maps chosen exception types to HTTP statuses. Handlers end the response
 * themselves, so the CompletableFuture<Void> they return only signals that this writing has
 * finished.
 */
package com.vmware.vidm.migration.resource;

import static com.vmware.vidm.migration.Paths.DB_ACTION_PATH;
import static com.vmware.vidm.migration.Paths.IS_FULL_CLEANUP;
import static com.vmware.vidm.migration.Paths.META_DATA_PATH;
import static com.vmware.vidm.migration.Paths.MIGRATION_RUN_ID;
import static com.vmware.vidm.migration.Paths.PRECHECKS_PATH;
import static com.vmware.vidm.migration.Paths.SFTP_CLEANUP_PATH;
import static com.vmware.vidm.migration.Paths.SFTP_CREDENTIALS_PATH;
import static com.vmware.vidm.migration.Paths.SFTP_FINGERPRINT_PATH;

import com.vmware.vidm.accesscontrol.SkipReadOnly;
import com.vmware.vidm.accesscontrol.SkipReadOnlyMigration;
import com.vmware.vidm.federation.IIdentityProviderService;
import com.vmware.vidm.migration.DBActionRequestMedia;
import com.vmware.vidm.migration.MigrationCancelResponseMedia;
import com.vmware.vidm.migration.MigrationInvocationResponseMedia;
import com.vmware.vidm.migration.MigrationMetaDataMedia;
import com.vmware.vidm.migration.MigrationRequestMedia;
import com.vmware.vidm.migration.MigrationRunStatusDetailsMedia;
import com.vmware.vidm.migration.MigrationService;
import com.vmware.vidm.migration.PrecheckResponseMedia;
import com.vmware.vidm.migration.SftpCleanUpResponseMedia;
import com.vmware.vidm.migration.SftpDetailsMedia;
import com.vmware.vidm.migration.SftpFingerprintResponseMedia;
import com.vmware.vidm.migration.exception.MigrationNotFoundException;
import com.vmware.vidm.migration.exception.MigrationValidationException;
import com.vmware.vidm.migration.exception.RestClientException;
import com.vmware.vidm.migration.exception.SftpOperationException;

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
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * The class-level path and role apply to every handler below, so each endpoint path is relative to
 * /migration and needs the admin role. For example, the metadata handlers answer at
 * /migration/{runId}/meta-data.
 */
@Path("/migration")
@Component
@RolesAllowed("admin")
@Tag(name = "migration", description = "APIs for performing backup and restore operations for database migration.")
public class MigrationResource extends AbstractBaseResource {

    private static final String JSON_MEDIA_TYPE = "application/json";

    /**
     * The single collaborator that all ten handlers delegate to; each handler only adapts the
     * service's future to an HTTP response.
     */
    @Autowired
    private MigrationService migrationService;

    @Autowired
    private IIdentityProviderService identityProviderService;

    @Autowired
    private MessageSource messageSource;


    /**
     * Starts a migration run from the posted MigrationRequestMedia body. The path literal has the
     * same value as Paths.INVOKE_PATH and is shared with cancelMigration, and JAX-RS tells the two
     * apart by HTTP method: POST here, DELETE there. A MigrationValidationException or
     * SftpOperationException from the service becomes 400.
     */
    @POST
    @SkipReadOnly
    @Path("/invoke")
    @Consumes(JSON_MEDIA_TYPE)
    @Produces(JSON_MEDIA_TYPE)
    @Operation(summary = "Invoke Migration")
    @RequestBody(
            required = true,
            content = @Content(
                    mediaType = JSON_MEDIA_TYPE,
                    schema = @Schema(implementation = MigrationRequestMedia.class)
            )
    )
    @ApiResponses(
            value = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Migration invoked successfully",
                            content = @Content(schema = @Schema(implementation = MigrationInvocationResponseMedia.class))
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Invalid request payload"
                    ),
                    @ApiResponse(
                            responseCode = "500",
                            description = "Migration invocation failed due to server error"
                    )
            }
    )
    public CompletableFuture<Void> invokeMigration(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @RequestBody(required = true, description = "Migration request details") MigrationRequestMedia migrationRequestMedia) {

        // The Vert.x Response builder is written with its full name because the imported
        // jakarta.ws.rs.core.Response is used here only for its Status values. Because
        // exceptionally is chained after thenAccept, it handles both a failed service future and
        // an exception thrown while writing the success response. The receiver of ::fail is built
        // when this chain is assembled, before the service future completes, so each request gets
        // its own responder with these mappings.
        return migrationService.startMigration(migrationRequestMedia)
                .thenAccept(invocationResponseMedia ->
                        com.vmware.vidm.common.vertx.Response
                                .create()
                                .status(Response.Status.OK)
                                .type(JSON_MEDIA_TYPE)
                                .entity(invocationResponseMedia)
                                .end(routingContext)
                )
                .exceptionally(com.vmware.vidm.common.vertx.Response
                        .failure(routingContext)
                        .withMapping(MigrationValidationException.class, Response.Status.BAD_REQUEST)
                        .withMapping(SftpOperationException.class, Response.Status.BAD_REQUEST)::fail
                );
    }

    /**
     * Reads the status of one run. The run id comes from the runId query parameter rather than
     * from the path, so a request without it passes null to the service, which decides how to
     * answer.
     */
    @GET
    @Path("/status")
    @Produces(JSON_MEDIA_TYPE)
    @Operation(summary = "Gets status of migration")
    @ApiResponses(
            value = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Migration status retrieved successfully",
                            content = @Content(schema = @Schema(implementation = MigrationRunStatusDetailsMedia.class))
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Invalid request payload"
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Migration not found"
                    ),
                    @ApiResponse(
                            responseCode = "500",
                            description = "Update failed due to server error"
                    )
            }
    )
    public CompletableFuture<Void> getMigrationStatus(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @QueryParam(MIGRATION_RUN_ID) String migrationRunId) {

        // MigrationNotFoundException maps to 404 and MigrationValidationException to 400; any
        // other throwable reaches fail with no mapping of its own.
        return migrationService.getMigrationStatus(migrationRunId)
                .thenAccept(migrationRunStatusDetailsMedia ->
                        com.vmware.vidm.common.vertx.Response
                                .create()
                                .status(Response.Status.OK)
                                .type(JSON_MEDIA_TYPE)
                                .entity(migrationRunStatusDetailsMedia)
                                .end(routingContext)
                )
                .exceptionally(com.vmware.vidm.common.vertx.Response
                        .failure(routingContext)
                        .withMapping(MigrationNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(MigrationValidationException.class, Response.Status.BAD_REQUEST)::fail);

    }

    /**
     * Replaces the metadata of the run named in the path. For PUT /migration/abc/meta-data, the
     * {runId} template in META_DATA_PATH binds migrationRunId to "abc", and the JSON body is read
     * as MigrationMetaDataMedia.
     */
    @PUT
    @SkipReadOnly
    @Path(META_DATA_PATH)
    @Consumes(JSON_MEDIA_TYPE)
    @Produces(JSON_MEDIA_TYPE)
    @Operation(summary = "Sets metadata for migration")
    @RequestBody(
            required = true,
            content = @Content(
                    mediaType = JSON_MEDIA_TYPE,
                    schema = @Schema(implementation = MigrationMetaDataMedia.class)
            )
    )
    @ApiResponses(
            value = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Migration metadata updated successfully",
                            content = @Content(schema = @Schema(implementation = MigrationMetaDataMedia.class))
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Invalid request payload"
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Migration not found"
                    ),
                    @ApiResponse(
                            responseCode = "500",
                            description = "Update failed due to server error"
                    )
            }
    )
    public CompletableFuture<Void> updateMigrationMetadata(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @PathParam(MIGRATION_RUN_ID) String migrationRunId,
            @RequestBody(required = true, description = "Migration request details") MigrationMetaDataMedia migrationMetaDataMedia) {

        // The response body is whatever the service's future completes with, not necessarily the
        // object that was sent in the request.
        return migrationService.updateMetaData(migrationRunId,migrationMetaDataMedia)
                .thenAccept(updatedMigrationMetaDataMedia ->
                        com.vmware.vidm.common.vertx.Response
                                .create()
                                .status(Response.Status.OK)
                                .type(JSON_MEDIA_TYPE)
                                .entity(updatedMigrationMetaDataMedia)
                                .end(routingContext)
                )
                .exceptionally(com.vmware.vidm.common.vertx.Response
                        .failure(routingContext)
                        .withMapping(MigrationNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(MigrationValidationException.class, Response.Status.BAD_REQUEST)::fail);
    }

    /**
     * Shares META_DATA_PATH with updateMigrationMetadata; JAX-RS routes GET to this handler and
     * PUT to the other one on the same path.
     */
    @GET
    @Path(META_DATA_PATH)
    @Produces(JSON_MEDIA_TYPE)
    @Operation(summary = "Gets metadata for migration")
    @ApiResponses(
            value = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Migration metadata retrieved successfully",
                            content = @Content(schema = @Schema(implementation = MigrationMetaDataMedia.class))
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Invalid request payload"
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Migration not found"
                    ),
                    @ApiResponse(
                            responseCode = "500",
                            description = "Update failed due to server error"
                    )
            }
    )
    public CompletableFuture<Void> getMigrationMetadata(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @PathParam(MIGRATION_RUN_ID) String migrationRunId) {

        // Uses the same outcome mapping as the update: 404 when the run is not found, 400 on
        // validation failure, and 200 with the metadata otherwise.
        return migrationService.getMetadata(migrationRunId)
                .thenAccept(migrationMetaDataMedia ->
                        com.vmware.vidm.common.vertx.Response
                                .create()
                                .status(Response.Status.OK)
                                .type(JSON_MEDIA_TYPE)
                                .entity(migrationMetaDataMedia)
                                .end(routingContext)
                )
                .exceptionally(com.vmware.vidm.common.vertx.Response
                        .failure(routingContext)
                        .withMapping(MigrationNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(MigrationValidationException.class, Response.Status.BAD_REQUEST)::fail);

    }

    /**
     * Posts a database action request that the service runs through invokeBackupRestore. The
     * success body is documented as MigrationInvocationResponseMedia, the same type a migration
     * start returns.
     */
    @POST
    @SkipReadOnly
    @Path(DB_ACTION_PATH)
    @Consumes(JSON_MEDIA_TYPE)
    @Produces(JSON_MEDIA_TYPE)
    @Operation(summary = "DB Action Migration")
    @RequestBody(
            required = true,
            content = @Content(
                    mediaType = JSON_MEDIA_TYPE,
                    schema = @Schema(implementation = DBActionRequestMedia.class)
            )
    )
    @ApiResponses(
            value = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "DB action invoked successfully",
                            content = @Content(schema = @Schema(implementation = MigrationInvocationResponseMedia.class))
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Invalid request payload"
                    ),
                    @ApiResponse(
                            responseCode = "500",
                            description = "DB action invocation failed due to server error"
                    )
            }
    )
    public CompletableFuture<Void> dbAction(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @RequestBody(required = true, description = "Migration request details") DBActionRequestMedia dbActionRequestMedia) {

        // Only SftpOperationException is mapped here, to 400. Unlike invokeMigration,
        // MigrationValidationException has no mapping, so it reaches fail like any other unmapped
        // throwable.
        return migrationService.invokeBackupRestore(dbActionRequestMedia)
                .thenAccept(invocationResponseMedia ->
                        com.vmware.vidm.common.vertx.Response
                                .create()
                                .status(Response.Status.OK)
                                .type(JSON_MEDIA_TYPE)
                                .entity(invocationResponseMedia)
                                .end(routingContext)
                )
                .exceptionally(com.vmware.vidm.common.vertx.Response
                        .failure(routingContext)
                        .withMapping(SftpOperationException.class, Response.Status.BAD_REQUEST)::fail
                );
    }

    /**
     * Runs the service's preCheck on a migration request. It takes the same MigrationRequestMedia
     * body as invokeMigration, so one payload shape serves both endpoints.
     */
    @POST
    @SkipReadOnly
    @Path(PRECHECKS_PATH)
    @Consumes(JSON_MEDIA_TYPE)
    @Produces(JSON_MEDIA_TYPE)
    @Operation(summary = "PRECHECK Migration")
    @RequestBody(
            required = true,
            content = @Content(
                    mediaType = JSON_MEDIA_TYPE,
                    schema = @Schema(implementation = MigrationRequestMedia.class)
            )
    )
    @ApiResponses(
            value = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Precheck is performed successfully",
                            content = @Content(schema = @Schema(implementation = PrecheckResponseMedia.class))
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Invalid request payload"
                    ),
                    @ApiResponse(
                            responseCode = "500",
                            description = "Precheck failed due to server error"
                    )
            }
    )
    public CompletableFuture<Void> precheck(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @RequestBody(required = true, description = "Migration request details") MigrationRequestMedia migrationRequestMedia) {

        // SftpOperationException becomes 400. RestClientException is mapped explicitly to 500, so
        // that type is reported as a server error rather than left to fail's own handling.
        return migrationService.preCheck(migrationRequestMedia)
                .thenAccept(precheckResponseMedia ->
                        com.vmware.vidm.common.vertx.Response
                                .create()
                                .status(Response.Status.OK)
                                .type(JSON_MEDIA_TYPE)
                                .entity(precheckResponseMedia)
                                .end(routingContext)
                )
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(SftpOperationException.class, Response.Status.BAD_REQUEST)
                        .withMapping(RestClientException.class, Response.Status.INTERNAL_SERVER_ERROR)::fail);
    }

    /**
     * Cancels the run given by the runId query parameter on DELETE /migration/invoke; the literal
     * "runId" has the same value as MIGRATION_RUN_ID. A missing query parameter arrives as null.
     */
    @DELETE
    @SkipReadOnly
    @Path("/invoke")
    @Produces(JSON_MEDIA_TYPE)
    @Operation(summary = "Cancel Migration")
    @ApiResponses(
            value = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Migration cancel has been invoked successfully",
                            content = @Content(schema = @Schema(implementation = MigrationCancelResponseMedia.class))
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Invalid request payload"
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized"
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Migration not found"
                    ),
                    @ApiResponse(
                            responseCode = "500",
                            description = "Cancel operation failed due to server error"
                    )
            }
    )
    public CompletableFuture<Void> cancelMigration(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @QueryParam("runId") String runId
    ) {
        // Answers 404 if the run is unknown, 400 on validation failure, and otherwise 200 with the
        // cancel response from the service.
        return migrationService.cancelMigration(runId)
                .thenAccept(cancelResponseMedia ->
                        com.vmware.vidm.common.vertx.Response
                                .create()
                                .status(Response.Status.OK)
                                .type(JSON_MEDIA_TYPE)
                                .entity(cancelResponseMedia)
                                .end(routingContext)
                )
                .exceptionally(com.vmware.vidm.common.vertx.Response
                        .failure(routingContext)
                        .withMapping(MigrationNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(MigrationValidationException.class, Response.Status.BAD_REQUEST)::fail
                );
    }

    @POST
    @SkipReadOnly
    @SkipReadOnlyMigration
    @Path(SFTP_CLEANUP_PATH)
    @Produces(JSON_MEDIA_TYPE)
    @Operation(summary = "Cleanup sftp server data")
    @ApiResponses(
            value = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Sftp cleanup has been invoked successfully",
                            content = @Content(schema = @Schema(implementation = SftpCleanUpResponseMedia.class))
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Invalid request payload"
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized"
                    ),
                    @ApiResponse(
                            responseCode = "500",
                            description = "Cleanup operation failed due to server error"
                    )
            }
    )
    public CompletableFuture<Void> cleanUpSftp(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @PathParam(MIGRATION_RUN_ID) String migrationRunId,
            @QueryParam(IS_FULL_CLEANUP) boolean isFullCleanup) {

        // isFullCleanup is a primitive boolean query parameter, so leaving it out gives false. For
        // example, POST /migration/abc/sftp-cleanup?isFullCleanup=true calls
        // cleanUpSftpData("abc", true), and the same URL without the query calls
        // cleanUpSftpData("abc", false).
        return migrationService.cleanUpSftpData(migrationRunId, isFullCleanup)
                .thenAccept(cleanUpResponseMedia ->
                        com.vmware.vidm.common.vertx.Response
                                .create()
                                .status(Response.Status.OK)
                                .type(JSON_MEDIA_TYPE)
                                .entity(cleanUpResponseMedia)
                                .end(routingContext)
                )
                .exceptionally(com.vmware.vidm.common.vertx.Response
                        .failure(routingContext)
                        .withMapping(MigrationNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(MigrationValidationException.class, Response.Status.BAD_REQUEST)::fail
                );
    }

    @POST
    @Path(SFTP_FINGERPRINT_PATH)
    @Consumes(JSON_MEDIA_TYPE)
    @Produces(JSON_MEDIA_TYPE)
    @Operation(summary = "Get SFTP server fingerprint")
    @RequestBody(
            required = true,
            content = @Content(
                    mediaType = JSON_MEDIA_TYPE,
                    schema = @Schema(implementation = SftpDetailsMedia.class)
            )
    )
    @ApiResponses(
            value = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "SFTP server fingerprint retrieved successfully",
                            content = @Content(schema = @Schema(implementation = SftpFingerprintResponseMedia.class))
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Invalid request payload"
                    )
            }
    )
    public CompletableFuture<Void> getSftpFingerprint(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @RequestBody(required = true, description = "SFTP server details") SftpDetailsMedia sftpDetailsMedia) {

        // MigrationValidationException and SftpOperationException both map to 400; any other
        // failure is left to fail without a mapping.
        return migrationService.getSftpFingerprintFuture(sftpDetailsMedia)
                .thenAccept(fingerprintResponseMedia ->
                        com.vmware.vidm.common.vertx.Response
                                .create()
                                .status(Response.Status.OK)
                                .type(JSON_MEDIA_TYPE)
                                .entity(fingerprintResponseMedia)
                                .end(routingContext)
                )
                .exceptionally(com.vmware.vidm.common.vertx.Response
                        .failure(routingContext)
                        .withMapping(MigrationValidationException.class, Response.Status.BAD_REQUEST)
                        .withMapping(SftpOperationException.class, Response.Status.BAD_REQUEST)::fail);
    }

    @DELETE
    @SkipReadOnly
    @SkipReadOnlyMigration
    @Path(SFTP_CREDENTIALS_PATH)
    @Produces(JSON_MEDIA_TYPE)
    @Operation(summary = "Cleanup SFTP credentials for a migration")
    @ApiResponses(
            value = {
                    @ApiResponse(
                            responseCode = "204",
                            description = "SFTP credentials cleaned up successfully"
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Invalid request"
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Migration not found"
                    ),
                    @ApiResponse(
                            responseCode = "500",
                            description = "Sftp credentials cleanup failed due to server error"
                    )
            }
    )
    public CompletableFuture<Void> cleanupSftpCredentials(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @PathParam(MIGRATION_RUN_ID) String migrationRunId) {

        // The future's Void result is ignored, and the response ends with status 204 and no entity
        // or content type. Not-found and validation failures map to 404 and 400 as in the other
        // run-scoped handlers.
        return migrationService.cleanupSftpCredentials(migrationRunId)
                .thenAccept(aVoid ->
                        com.vmware.vidm.common.vertx.Response
                                .create()
                                .status(Response.Status.NO_CONTENT)
                                .end(routingContext)
                )
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(MigrationNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(MigrationValidationException.class, Response.Status.BAD_REQUEST)::fail
                );
    }

}
