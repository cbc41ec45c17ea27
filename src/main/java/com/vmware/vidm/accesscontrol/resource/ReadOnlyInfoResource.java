/*
 * Exposes read-only mode as admin-only JSON endpoints: POST hands the submitted media to
 * ReadOnlyInfoService and echoes back what the service returns, and GET reads the stored state and
 * maps it to media. Both write a 200 JSON response through the vertx Response helper and route any
 * failure to the generic failure handler, with no exception-to-status mappings.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.ReadOnlyInfoMedia;
import com.vmware.vidm.accesscontrol.ReadOnlyInfoService;
import com.vmware.vidm.accesscontrol.ReadOnlyStatusTO;
import com.vmware.vidm.accesscontrol.SkipReadOnly;
import com.vmware.vidm.accesscontrol.db.entity.ReadOnlyInfoDb;
import com.vmware.vidm.accesscontrol.mapper.ReadOnlyInfoMapper;
import com.vmware.vidm.accesscontrol.model.ReadOnlyInfo;
import com.vmware.vidm.common.vertx.Response;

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
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The class-level admin role applies to both endpoints.
 */
@Component
@RolesAllowed("admin")
@Path("/acs/read-only")
@Tag(name = "readOnlyInfo", description = "Operations related to read only info")
public class ReadOnlyInfoResource extends AbstractBaseResource {
    /**
     * Used for both the consumed and produced media types so request and response stay JSON.
     */
    private static final String JSON_MEDIA_TYPE = "application/json";

    @Autowired
    private ReadOnlyInfoService readOnlyInfoService;

    @POST
    @SkipReadOnly
    @Consumes(JSON_MEDIA_TYPE)
    @Produces(JSON_MEDIA_TYPE)
    @Operation(summary = "Create/Update read only mode")
    @RequestBody(required = true, content = @Content(mediaType = JSON_MEDIA_TYPE, schema = @Schema(implementation = ReadOnlyInfoMedia.class)))
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "ReadOnly mode updated", content = @Content(schema = @Schema(implementation = ReadOnlyInfoMedia.class))),
            @ApiResponse(responseCode = "400", description = "Invalid request payload"),
            @ApiResponse(responseCode = "500", description = "ReadOnly info update failed due to server error")
    })
    public CompletableFuture<Void> createOrUpdateReadOnlyMode(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @RequestBody(required = true, description = "ReadOnly Info details") ReadOnlyInfoMedia readOnlyInfoMedia) {

        // The service future already yields response media, so the chain only writes it; a failed
        // future skips thenAccept and reaches exceptionally.
        return readOnlyInfoService.createOrUpdateReadOnlyInfo(readOnlyInfoMedia)
                .thenAccept(updatedReadOnlyInfoMedia -> Response.create()
                        .status(jakarta.ws.rs.core.Response.Status.OK)
                        .type(JSON_MEDIA_TYPE)
                        .entity(updatedReadOnlyInfoMedia)
                        .end(routingContext))
                .exceptionally(Response.failure(routingContext)::fail);
    }

    @GET
    @Produces(JSON_MEDIA_TYPE)
    @Operation(summary = "Get read only mode")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "ReadOnly mode retrieved successfully", content = @Content(schema = @Schema(implementation = ReadOnlyInfoMedia.class))),
            @ApiResponse(responseCode = "500", description = "ReadOnly mode get failed due to server error")
    })
    public CompletableFuture<Void> getReadOnlyMode(
            @Parameter(hidden = true) final RoutingContext routingContext) {

        // Runs on whatever thread completes the service future, since thenApply and thenAccept are
        // not given an executor.
        return readOnlyInfoService.getReadOnlyInfo()
                .thenApply((ReadOnlyInfo readOnlyInfo) -> {
                    // A null result is answered with a fresh media whose status is OFF, so a GET
                    // succeeds with 200 even when the service has nothing to return.
                    if (readOnlyInfo == null) {
                        ReadOnlyInfoMedia readOnlyInfoMedia = new ReadOnlyInfoMedia();
                        readOnlyInfoMedia.setStatus(ReadOnlyStatusTO.OFF);
                        return readOnlyInfoMedia;
                    }
                    // The double cast through Object lets this compile against ReadOnlyInfo; if
                    // the runtime object is not a ReadOnlyInfoDb, a ClassCastException fails the
                    // future and is routed to the failure handler.
                    return ReadOnlyInfoMapper.INSTANCE.toReadOnlyInfoMedia((ReadOnlyInfoDb) (Object) readOnlyInfo);
                })
                .thenAccept(updatedReadOnlyInfoMedia -> Response.create()
                        .status(jakarta.ws.rs.core.Response.Status.OK)
                        .type(JSON_MEDIA_TYPE)
                        .entity(updatedReadOnlyInfoMedia)
                        .end(routingContext))
                .exceptionally(Response.failure(routingContext)::fail);
    }
}
