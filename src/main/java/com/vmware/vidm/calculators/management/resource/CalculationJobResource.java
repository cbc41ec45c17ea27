/*
 * Exposes two operator-only HTTP endpoints scoped by calculation type and tenant: GET lists the
 * tenant's calculation jobs, and POST applies a start, resume, suspend or reset action to one job.
 * Each handler builds a CompletableFuture chain on the injected executor. The chain first checks
 * the path type against the service map (lowercased), then composes in the work, and writes the
 * reply directly to the Vert.x RoutingContext instead of returning it. Failures from any stage
 * reach one exceptionally handler, which turns the listed exception classes into 404, 400 or 409
 * responses. validateAndPerformAction holds all POST body validation and picks the management
 * call.
 */
package com.vmware.vidm.calculators.management.resource;

import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.management.Action;
import com.vmware.vidm.calculators.management.CalculationJobManagementMedia;
import com.vmware.vidm.calculators.management.CalculationJobMedia;
import com.vmware.vidm.calculators.management.CalculationJobSuspensionTO;
import com.vmware.vidm.calculators.management.CalculationJobsMedia;
import com.vmware.vidm.calculators.management.exception.BadRequestException;
import com.vmware.vidm.calculators.management.exception.CalculatorConflictException;
import com.vmware.vidm.calculators.management.exception.CalculatorNotFoundException;
import com.vmware.vidm.calculators.management.mapstruct.CalculationJobMapper;
import com.vmware.vidm.calculators.runtime.CalculationJobService;
import com.vmware.vidm.calculators.runtime.CalculatorJobManagement;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {type} selects the calculator and {tenant} the tenant; both arrive as raw path text, and the
 * handlers normalise their case themselves.
 */
@Path("/calculator/v3/{type}/{tenant}/jobs")
@Tag(name = "calculators", description = "Endpoint for fetching information about a calculation job")
@RolesAllowed("operator")
public class CalculationJobResource {
    private static final Logger log = LoggerFactory.getLogger(CalculationJobResource.class);

    private ContextPassingExecutor executor;
    private CalculationJobMapper calculationJobMapper;
    /**
     * Both maps are keyed by calculation type and every lookup lowercases the path value first, so
     * an entry whose key contains uppercase letters is never matched.
     */
    private Map<String, CalculationJobService> calculationJobServiceByType;
    private Map<String, CalculatorJobManagement> calculationJobManagementByType;

    public CalculationJobResource(Map<String, CalculationJobService> calculationJobServiceByType,
            Map<String, CalculatorJobManagement> calculationJobManagementByType, CalculationJobMapper calculationJobMapper,
            ContextPassingExecutor executor) {
        this.executor = executor;
        this.calculationJobMapper = calculationJobMapper;
        this.calculationJobServiceByType = calculationJobServiceByType;
        this.calculationJobManagementByType = calculationJobManagementByType;
    }

    @GET
    @Produces("application/vnd.vmware.vidm.calculator.jobs+json")
    @Operation(summary = "Returns Calculation Jobs for a given calculation type",
            description = "Returns the calculation jobs provided the type for the tenant")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Calculation Jobs for tenant for provided type",
                            content = @Content(mediaType = "application/vnd.vmware.vidm.calculator.jobs+json", schema = @Schema(implementation = CalculationJobsMedia.class))),
            @ApiResponse(responseCode = "404", description = "Calculation type is not found or supported.")})
    public CompletableFuture<Void> getCalculationJob(@Parameter(hidden = true) RoutingContext routingContext,
            @PathParam("tenant") String tenantId, @PathParam("type") final String calculationType) {
        // The type check runs inside supplyAsync rather than before it, so a thrown
        // CalculatorNotFoundException fails the future instead of escaping the method; the
        // exceptionally handler at the end of the chain then answers 404.
        return CompletableFuture.supplyAsync(() -> {
            if (!calculationJobServiceByType.containsKey(calculationType.toLowerCase())) {
                throw CalculatorNotFoundException.withCalculationTypeNotFound();
            } else {
                // The path value keeps its original casing for the next stage, so the mapper
                // receives e.g. "Foo" even though the lookup used "foo".
                return calculationType;
            }
        }, executor).thenComposeAsync(type -> {
            CalculationJobService calculationJobService = calculationJobServiceByType.get(calculationType.toLowerCase());

            // Tenant ids are uppercased before the query, so a request under tenant "acme" looks
            // up "ACME"; the reply is written inside thenAcceptAsync and the chain itself
            // completes with Void.
            return calculationJobService.findByTenantId(tenantId.toUpperCase()).thenAcceptAsync(calculationJobs -> {
                List<CalculationJobMedia> calculationJobsList =
                        calculationJobMapper.toMedia(calculationJobs, type);
                CalculationJobsMedia calculationJobsMedia = new CalculationJobsMedia(calculationJobsList);
                // Ending the RoutingContext here is what sends the 200 and the jobs list; nothing
                // in the returned future carries the body.
                com.vmware.vidm.common.vertx.Response.ok().type("application/vnd.vmware.vidm.calculator.jobs+json")
                        .entity(calculationJobsMedia).end(routingContext);
            }, executor);
        }, executor).exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(CalculatorNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    @POST
    @Consumes("application/vnd.vmware.vidm.calculator.management+json")
    @Operation(summary = "Performs the calculator job management action",
            description = "Performs calculator job management function for the given action")
    @ApiResponses({@ApiResponse(responseCode = "204", description = "Calculator job action is completed."),
            @ApiResponse(responseCode = "400",
                    description = "Insufficient information to perform given job management action"),
            @ApiResponse(responseCode = "404", description = "Calculator job for specified key is not found"),
            @ApiResponse(responseCode = "409",
                    description = "Not possible to perform the given job management action on a Calculator Job")})
    public CompletableFuture<Void> processAction(@Parameter(hidden = true) RoutingContext routingContext,
            @PathParam("tenant") String tenantId, @PathParam("type") final String calculationType,
            @Parameter(name = "action", description = "calculator job management action type",
                    required = true) @QueryParam("action") Action action,
            CalculationJobManagementMedia calculationJobManagementMedia) {
        // The existence check consults calculationJobServiceByType, while the next stage reads
        // calculationJobManagementByType, so a type reaches a management object only when both
        // maps hold the same lowercase key.
        return CompletableFuture.supplyAsync(() -> {
            if (!calculationJobServiceByType.containsKey(calculationType.toLowerCase())) {
                throw CalculatorNotFoundException.withCalculationTypeNotFound();
            } else {
                return calculationType;
            }
        }, executor).thenComposeAsync(ignore -> {
            CalculatorJobManagement calculatorJobManagement =
                    calculationJobManagementByType.get(calculationType.toLowerCase());

            // validateAndPerformAction throws its BadRequestException synchronously; because it is
            // called inside thenComposeAsync, that throw fails the composed future and the handler
            // below maps it to 400.
            CompletableFuture<Void> calculationMgmtActionFuture = validateAndPerformAction(calculatorJobManagement,
                    calculationJobManagementMedia, tenantId, action);

            // thenAccept (not Async) runs on whichever thread completes the management future; its
            // Void result is ignored and a bodyless 204 is written. A CalculatorConflictException
            // from the management call is mapped to 409 below.
            return calculationMgmtActionFuture.thenAccept(
                    returnCode -> com.vmware.vidm.common.vertx.Response.create()
                            .status(Response.Status.NO_CONTENT).end(routingContext));
        }, executor).exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(CalculatorNotFoundException.class, Response.Status.NOT_FOUND)
                .withMapping(BadRequestException.class, Response.Status.BAD_REQUEST)
                .withMapping(CalculatorConflictException.class, Response.Status.CONFLICT)::fail);
    }

    /**
     * Validates the request in a fixed order and returns the future of the matching
     * CalculatorJobManagement call; every validation failure is thrown rather than returned as a
     * failed future, and the caller relies on that.
     */
    private CompletableFuture<Void> validateAndPerformAction(CalculatorJobManagement calculatorJobManagement,
            CalculationJobManagementMedia calculationJobManagementMedia, String tenantId, Action action) {
        // The null-key check must come first because the tenant comparison on the next step
        // dereferences the key.
        if(calculationJobManagementMedia.getKey() == null) {
            log.error("Calculator job for specified key is not found");
            throw BadRequestException.withCalculationJobIdNotPresent();
        }
        // The comparison ignores case, so a body tenant "acme" matches path tenant "ACME"; a body
        // naming another tenant is rejected even when its key is otherwise valid.
        if (!calculationJobManagementMedia.getKey().getTenantId().equalsIgnoreCase(tenantId)) {
            log.error("Tenant Id mismatch in the request");
            throw BadRequestException.withTenantIdMismatchInRequest();
        }
        CalculationJobKey calculationJobKey =
                calculationJobMapper.toCalculationJobKey(calculationJobManagementMedia.getKey());
        // A missing action query parameter arrives as null, and a switch on a null enum would
        // throw NullPointerException, so null is turned into a 400 before the switch.
        if (action == null) {
            throw BadRequestException.withUnSupportedJobManagementAction();
        }
        switch (action) {
            case start:
                log.debug("Input validation checks completed for action : {}", action);
                return calculatorJobManagement.start(calculationJobKey);
            case resume:
                log.debug("Input validation checks completed for action : {}", action);
                return calculatorJobManagement.resume(calculationJobKey);
            case suspend:
                // Suspend requires both a suspension object and a non-empty cause: a missing
                // object or an empty cause each yields 400 before any management call is made.
                CalculationJobSuspensionTO calculationJobSuspensionTO =
                        calculationJobManagementMedia.getSuspension().orElseThrow(() -> {
                            log.error("Calculation Job Suspension is missing for action : {}", action);
                            return BadRequestException.withSuspensionNotPresent();
                        });
                if (calculationJobSuspensionTO.getCause().isEmpty()) {
                    log.error("Calculation Job Suspension Cause is not provided for action : {}", action);
                    throw BadRequestException.withSuspensionCauseNotPresent();
                }
                return calculatorJobManagement.suspend(calculationJobKey,
                        calculationJobMapper.toCalculationJobSuspension(calculationJobSuspensionTO));
            case reset:
                LocalDateTime lastProcessedTime =
                        calculationJobManagementMedia.getLastProcessedTime().orElseThrow(() -> {
                            log.error("LastProcessedTime is not provided for action : {}", action);
                            return BadRequestException.withLastProcessedTimeNotPresent();
                        });
                return calculatorJobManagement.reset(calculationJobKey, lastProcessedTime);
            // Reached for any Action constant other than the four handled above, which also ends
            // in a 400.
            default:
                log.error("UnSupported action type {}", action);
                throw BadRequestException.withUnSupportedJobManagementAction();
        }

    }
}
