/*
 * Exposes the connector's bulk sync REST endpoints as an admin-only, throttled resource. The
 * tenant-wide POST rejects every call with 503 without reading its body. The directory POST chains
 * futures: the validator checks the request, the converter turns the media into the service's
 * input, the service processes it on the executor inherited from AbstractBaseResource, and the
 * converter turns the result back into response media, which is written to the Vert.x routing
 * context. An exception from any stage skips the rest and reaches one exceptionally handler, which
 * maps the known bulk sync exceptions to HTTP statuses.
 */
package com.vmware.vidm.usergroup.resource.bulksync;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.resiliency.throttle.ConcurrencyThrottled;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.usergroup.resource.AbstractBaseResource;
import com.vmware.vidm.usergroup.service.bulksync.BulkSyncService;
import com.vmware.vidm.usergroup.sync.bulk.BulkSyncRequestMedia;
import com.vmware.vidm.usergroup.sync.bulk.BulkSyncResponseMedia;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.ServiceUnavailableException;
import jakarta.ws.rs.core.Response;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection its own instance; calls are concurrency-throttled under the
 * "bulksync" use case and need the admin role.
 */
@Path("/usergroup/sync/bulk")
@Component
@Scope("prototype")
@ConcurrencyThrottled(useCase="bulksync")
@RolesAllowed(value = {"admin"})
@ProtectedApi(resource = "vrn:dm:directory/enterprise/*", actions="dm:manageEnterpriseDirectory")
@Tag(name="sync", description="Endpoints for connector to bulk sync")
public class BulkSyncResource extends AbstractBaseResource {
	// Gives a future that must complete normally before conversion and processing start; a failed
	// future skips straight to the failure mapping.
	private final BulkSyncRequestValidator requestValidator;
	// Used twice through overloads: once to turn request media into the service's input, and once
	// to turn the service's result into response media.
	private final BulkSyncMediaConverter mediaConverter;
	// Does the actual sync work and returns a future that is composed into the chain, so the chain
	// waits for it without blocking a thread.
	private final BulkSyncService bulkSyncService;

	// Spring fills these through the constructor; with prototype scope, each new resource instance
	// gets its own wiring.
	public BulkSyncResource(BulkSyncRequestValidator requestValidator, BulkSyncMediaConverter mediaConverter, BulkSyncService bulkSyncService) {
		this.requestValidator = requestValidator;
		this.mediaConverter = mediaConverter;
		this.bulkSyncService = bulkSyncService;
	}

	// The returned future completes once fail has been called on the context, so the client learns
	// the outcome only from the context, not from the future's value.
	@POST
	@Consumes({"application/vnd.vmware.horizon.manager.bulk.sync.request+json"})
	@Produces("application/vnd.vmware.horizon.manager.bulk.sync.response+json")
	@Operation(summary = "Endpoint to perform bulk sync operations for the request tenant",
			description = "This endpoint takes in a BulkSyncRequest object that essentially contains a list of sync operations " +
					"and performs them on the userstore corresponding to the tenant from request and return a result for each.")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "All operations have finished. Individual operations may have errored out.",
					content = @Content(schema = @Schema(implementation = BulkSyncResponseMedia.class))),
			@ApiResponse(responseCode = "400", description = "There was a problem with the input."),
			@ApiResponse(responseCode = "500", description = "Unable to perform all the operations provided in the request.") })
	public CompletableFuture<Void> sync(@Parameter(hidden = true) RoutingContext routingContext,
										@Parameter(hidden = true) @TenantId String tenantId,
										@Nonnull final BulkSyncRequestMedia bulkSyncRequestMedia) {
		// This tenant-level endpoint always fails the request with 503 Service Unavailable, on the
		// executor; the body is never validated or processed. The failure handler takes the status
		// from the context (it knows no JAX-RS exception), so the status goes with the exception.
		return CompletableFuture.runAsync(() -> routingContext.fail(Response.Status.SERVICE_UNAVAILABLE.getStatusCode(),
				new ServiceUnavailableException()), executor);
	}

	// The future's value is the response media, but the chain writes the response itself before
	// the future completes, so the client's reply comes from the context.
	@Path("directories/{id}")
	@POST
	@Consumes({"application/vnd.vmware.horizon.manager.bulk.sync.request+json"})
	@Produces("application/vnd.vmware.horizon.manager.bulk.sync.response+json")
	@Operation(summary = "Endpoint to perform bulk sync operations for specific directory",
			description = "This endpoint takes in a BulkSyncRequest object that essentially contains a list of sync operations " +
					"and performs them on the userstore corresponding to the tenant corresponding to the directoryId passed in the request and return a result for each.")
	@ApiResponses(
			value = {
					@ApiResponse(responseCode = "200", description = "All operations have finished. Individual operations may have errored out.",
							content = @Content(schema = @Schema(implementation = BulkSyncResponseMedia.class))),
					@ApiResponse(responseCode = "400", description = "There was a problem with the input."),
					@ApiResponse(responseCode = "500", description = "Unable to perform all the operations provided in the request.")
			})
	public CompletableFuture<BulkSyncResponseMedia> syncDirectory(@Parameter(hidden = true) RoutingContext routingContext,
															@Parameter(hidden = true) @TenantId String tenantId,
															@PathParam("id") @Nonnull final UUID directoryId,
															@Nonnull final BulkSyncRequestMedia bulkSyncRequestMedia) {
		// Validation runs first, so a disabled or duplicate request never reaches conversion or
		// the service.
		return requestValidator.validate(tenantId, bulkSyncRequestMedia)
				.thenComposeAsync(validated -> bulkSyncService.process(mediaConverter.convert(bulkSyncRequestMedia)), executor)
				.thenApply(mediaConverter::convert)
				// the route binder answers only what the handler writes: the response media is written here
				.thenApply(media -> {
					// Sends status 200 with the vendor response type; without this write the
					// client would receive nothing, even though the future completes.
					com.vmware.vidm.common.vertx.Response.ok().type("application/vnd.vmware.horizon.manager.bulk.sync.response+json")
							.entity(media).end(routingContext);
					// Returning the media keeps the future's type. The exceptionally handler below
					// also catches an exception thrown by this write, and it maps a disabled bulk
					// sync to 403 and a duplicate operation to 400.
					return media;
				})
				.exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
						.withMapping(BulkSyncDisabledException.class, Response.Status.FORBIDDEN)
						.withMapping(BulkSyncDuplicateOperationException.class, Response.Status.BAD_REQUEST)
						::fail);
	}
}
