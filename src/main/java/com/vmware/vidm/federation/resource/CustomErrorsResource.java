/*
 * Handles an admin POST that adds a custom error definition to the caller's tenant. The validated
 * body is converted to a domain object by the mapper and stored through the service. The stored
 * result is mapped back and written as a 200 response in the same vendor media type. Every step
 * runs on the inherited executor, and the returned future only signals completion because the
 * response is written straight to the routing context.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.federation.CustomErrorMedia;
import com.vmware.vidm.federation.customerror.CustomErrorService;
import com.vmware.vidm.federation.customerror.InvalidCustomErrorException;
import com.vmware.vidm.federation.datastore.exception.CustomErrorAlreadyExistsException;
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
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Callers need the admin role, and the ProtectedApi annotation also requires the tnts:manage
 * action on the tenant resource pattern.
 */
@Component
@Path("/federation/customerrors")
@RolesAllowed("admin")
@Tag(name = "customerrors", description = "The resource for managing Custom error(s)")
@Validated
public class CustomErrorsResource extends AbstractBaseResource {

    /**
     * Stores the custom error for a tenant and returns a future of the stored object, which is
     * what gets mapped back into the response body.
     */
    @Autowired
    private CustomErrorService customErrorService;

    /**
     * Converts in both directions between the request and response media and the domain object.
     */
    @Autowired
    private CustomErrorMapper customErrorMapper;

    @POST
    @Consumes("application/vnd.vmware.vidm.federation..customerror+json")
    @Produces("application/vnd.vmware.vidm.federation..customerror+json")
    @Operation(summary = "Add CustomError for the specified tenant.")
    @ProtectedApi(resource = "vrn:tnts:*", actions ="tnts:manage")
    @ApiResponses({ @ApiResponse(responseCode = "200", description = "returns added CustomError ", content = @Content(schema = @Schema(implementation = CustomErrorMedia.class))),
            @ApiResponse(responseCode = "400", description = "CustomError id is missing or information is invalid"),
            @ApiResponse(responseCode = "409", description = "CustomError already exists") })
    public CompletableFuture<Void> createCustomError(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            @Valid CustomErrorMedia customErrorMedia) {
        // The mapping runs inside supplyAsync, so a mapper failure completes the chain
        // exceptionally and reaches the exceptionally stage instead of throwing out of this
        // method. The failure responder is built once, when this method runs, because it is the
        // receiver of the bound method reference. An existing custom error becomes 409, an invalid
        // one becomes 400, and any other failure is left to the responder's own handling.
        return CompletableFuture.supplyAsync(() -> customErrorMapper.fromCustomErrorMedia(customErrorMedia), executor)
                .thenComposeAsync((customError) -> customErrorService.addCustomError(tenantId, customError), executor)
                .thenAcceptAsync((customError)
                        -> com.vmware.vidm.common.vertx.Response.ok().entity(customErrorMapper.toCustomErrorMedia(customError))
                        .type("application/vnd.vmware.vidm.federation..customerror+json")
                        .end(routingContext),
                        executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(CustomErrorAlreadyExistsException.class, Response.Status.CONFLICT)
                        .withMapping(InvalidCustomErrorException.class, Response.Status.BAD_REQUEST)
                        ::fail
                );
    }
}
