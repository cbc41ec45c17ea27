/*
 * Serves fetch, update and delete of a single tenant-scoped custom error identified by the UUID in
 * the path. Each handler chains the asynchronous custom-error service with mapper conversions and
 * runs its continuation stages on the executor inherited from AbstractBaseResource. The handler
 * writes the HTTP response into the RoutingContext itself, so the returned CompletableFuture<Void>
 * only signals completion. Every chain ends in the same exceptionally stage, which passes any
 * failure to Response.failure's fail and maps CustomErrorNotFoundException to 404.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.federation.CustomErrorMedia;
import com.vmware.vidm.federation.customerror.CustomErrorService;
import com.vmware.vidm.federation.datastore.exception.CustomErrorNotFoundException;
import com.vmware.vidm.federation.mapper.mapstruct.CustomErrorMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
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

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Admin-only, tenant-scoped management of one custom error addressed by errorId. Reading needs
 * tnts:read; updating and deleting need tnts:manage.
 */
@Component
@Path("/federation/customerrors/{errorId}")
@RolesAllowed("admin")
@Tag(name = "customerrors", description = "The resource for managing Custom error(s)")
@Validated
public class CustomErrorResource extends AbstractBaseResource {
   /**
    * Field-injected, so it stays null until Spring has populated the bean. It supplies the futures
    * for fetch, update and delete, keyed by tenant and UUID.
    */
   @Autowired
   private CustomErrorService customErrorService;

   /**
    * Converts in both directions: request CustomErrorMedia into the domain object for PUT, and
    * service results back into CustomErrorMedia for the GET and PUT responses.
    */
   @Autowired
   private CustomErrorMapper customErrorMapper;

   @GET
   @Produces("application/vnd.vmware.vidm.federation..customerror+json")
   @Operation(summary = "Fetch CustomError corresponding to the error Id in the path")
   @ProtectedApi(resource = "vrn:tnts:*",
      actions = {"tnts:read"})
   @ApiResponses(value = { @ApiResponse(
         responseCode = "200",
         description = "returns customError",
         content = @Content(schema = @Schema(implementation = CustomErrorMedia.class))),
      @ApiResponse(
         responseCode = "404",
         description = "CustomError not found in the system")
   })
   public CompletableFuture<Void> getCustomError(
      @Parameter(hidden = true) RoutingContext routingContext,
      @Parameter(hidden = true) @TenantId String tenantId,
      @Parameter(required = true, description = "UUID of the CustomError") @PathParam("errorId") UUID customErrorUuid
   ) {
      // A CustomErrorNotFoundException becomes 404. The failure handler is built once, when the
      // chain is assembled, not per exception.
      return customErrorService.getCustomError(tenantId, customErrorUuid)
         .thenAcceptAsync(customError -> com.vmware.vidm.common.vertx.Response.ok()
            .entity(customErrorMapper.toCustomErrorMedia(customError))
            .type(
               "application/vnd.vmware.vidm.federation..customerror+json"
            ).end(routingContext), executor)
         .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
            .withMapping(CustomErrorNotFoundException.class, Response.Status.NOT_FOUND)::fail
         );
   }

   /**
    * withId attaches the path UUID to the mapped object before it is handed to the update. The
    * service takes (customError, tenantId), which is the reverse of the argument order used by get
    * and delete. The response body is built from the object the update future completes with, not
    * from the request body. Each of the three stages runs on executor.
    */
   @PUT
   @Consumes("application/vnd.vmware.vidm.federation..customerror+json")
   @Produces("application/vnd.vmware.vidm.federation..customerror+json")
   @Operation(summary = "Update CustomError corresponding to the customErrorUUID in the path")
   @ProtectedApi(resource = "vrn:tnts:*",
         actions = {"tnts:manage"})
   @ApiResponses(value = { @ApiResponse(
         responseCode = "200",
         description = "returns updated CustomError",
         content = @Content(schema = @Schema(implementation = CustomErrorMedia.class))),
         @ApiResponse(
                  responseCode = "400",
                  description = "Request contains invalid information"),
         @ApiResponse(
            responseCode = "404",
            description = "CustomError not found in the system")
   })
   public CompletableFuture<Void> putCustomError(
      @Parameter(hidden = true) RoutingContext routingContext,
      @Parameter(hidden = true) @TenantId String tenantId,
      @Parameter(required = true, description = "UUID of the CustomError") @PathParam("errorId") UUID customErrorUuid,
      @Valid CustomErrorMedia customErrorMedia
   ) {
      // Mapping runs inside supplyAsync so that a mapping exception fails the future and reaches
      // the failure mapping instead of being thrown to the caller.
      return CompletableFuture.supplyAsync(() -> customErrorMapper
                  .fromCustomErrorMedia(customErrorMedia),
                  executor
            )
            .thenComposeAsync(customError -> customErrorService.updateCustomError(customError
                              .withId(customErrorUuid),
                              tenantId),
                        executor)
            .thenAcceptAsync(customError -> com.vmware.vidm.common.vertx.Response.ok()
                  .entity(customErrorMapper.toCustomErrorMedia(customError))
                  .type(
                        "application/vnd.vmware.vidm.federation..customerror+json"
                  ).end(routingContext), executor)
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                  .withMapping(CustomErrorNotFoundException.class, Response.Status.NOT_FOUND)::fail
            );
   }

   /**
    * Success returns 200 with no body. A missing error gives 404 through the same failure mapping
    * as GET and PUT.
    */
   @DELETE
   @Operation(summary = "Delete CustomError corresponding to the customErrorUUID in the path")
   @ProtectedApi(resource = "vrn:tnts:*",
      actions = {"tnts:manage"})
   @ApiResponses(value = { @ApiResponse(
         responseCode = "200",
         description = "CustomError deleted successfully"),
      @ApiResponse(
         responseCode = "404",
         description = "CustomError not found in the system")
   })
   public CompletableFuture<Void> deleteCustomError(
      @Parameter(hidden = true) RoutingContext routingContext,
      @Parameter(hidden = true) @TenantId String tenantId,
      @Parameter(required = true, description = "UUID of the CustomError") @PathParam("errorId") UUID customErrorUuid
   ) {

      // The value the service future completes with is ignored, and ending the response runs on
      // executor like the other handlers.
      return customErrorService.deleteCustomError(tenantId, customErrorUuid)
         .thenAcceptAsync(ignored -> com.vmware.vidm.common.vertx.Response.ok().end(routingContext), executor)
         .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
            .withMapping(CustomErrorNotFoundException.class, Response.Status.NOT_FOUND)::fail
         );
   }

}
