/*
 * Serves operator-only reads and updates of a calculator's configuration for each calculation
 * type; unlike the job endpoints, the path has no tenant. Both handlers run the same chain on the
 * injected executor. validateCalculationType checks the type against the service map, then the
 * matching CalculatorConfigurationService is fetched and called. The resulting configuration is
 * mapped to media and written as a 200 to the Vert.x RoutingContext. The update path converts the
 * request body before saving and replies with what save returns, not with the submitted body; an
 * unknown type becomes 404 through the exceptionally handler.
 */
package com.vmware.vidm.calculators.management.resource;

import com.vmware.vidm.calculators.CalculatorConfiguration;
import com.vmware.vidm.calculators.management.CalculatorConfigurationMedia;
import com.vmware.vidm.calculators.management.exception.CalculatorNotFoundException;
import com.vmware.vidm.calculators.management.mapstruct.CalculatorConfigurationMapper;
import com.vmware.vidm.calculators.runtime.CalculatorConfigurationService;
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
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

@Path("/calculator/v3/{type}/configuration")
@Tag(name = "calculators", description = "Endpoint for managing Calculator Configuration")
@RolesAllowed("operator")
public class CalculatorConfigurationResource {
    /**
     * Keyed by lowercase calculation type, since every lookup lowercases the path value; an entry
     * with uppercase letters in its key would never be found.
     */
    private Map<String, CalculatorConfigurationService> calculatorConfigurationByType;
    private CalculatorConfigurationMapper calculatorConfigurationMapper;
    private ContextPassingExecutor executor;

    public CalculatorConfigurationResource(
            Map<String, CalculatorConfigurationService> calculatorConfigurationByType,
            CalculatorConfigurationMapper calculatorConfigurationMapper, ContextPassingExecutor executor) {
        this.calculatorConfigurationByType = calculatorConfigurationByType;
        this.calculatorConfigurationMapper = calculatorConfigurationMapper;
        this.executor = executor;
    }

    @GET
    @Produces("application/vnd.vmware.vidm.calculator.configuration+json")
    @Operation(summary = "Returns Calculator Configuration by Type.",
            description = "Returns the Calculator Configuration provided the type for the tenant")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Calculator Configuration for tenant",
                            content = @Content(mediaType = "application/vnd.vmware.vidm.calculator.configuration+json",
                                    schema = @Schema(implementation = CalculatorConfigurationMedia.class))),
            @ApiResponse(responseCode = "404", description = "Calculation type is not found or supported") })
    public CompletableFuture<Void> getCalculatorConfiguration(
            @Parameter(hidden = true) RoutingContext routingContext,
            @PathParam("type") final String calculationType) {
        // validateCalculationType throws inside supplyAsync, so an unknown type fails the chain
        // and reaches exceptionally as a 404 rather than throwing from this method; the type keeps
        // its original casing when it reaches the mapper.
        return CompletableFuture.supplyAsync(() -> validateCalculationType(calculationType), executor)
                .thenComposeAsync(type -> {
                    CalculatorConfigurationService configurationService =
                            calculatorConfigurationByType.get(type.toLowerCase());
                    // The service returns a future, and the response is written only once it
                    // completes, in thenAcceptAsync on the executor.
                    CompletableFuture<CalculatorConfiguration> calculatorConfigurationFuture =
                            configurationService.get();
                    return calculatorConfigurationFuture.thenAcceptAsync(
                            calculatorConfiguration -> {
                                CalculatorConfigurationMedia media =
                                        calculatorConfigurationMapper.toMedia(calculatorConfiguration, type);
                                com.vmware.vidm.common.vertx.Response.ok()
                                        .type("application/vnd.vmware.vidm.calculator.configuration+json").entity(media)
                                        .end(routingContext);
                            }, executor);
                }, executor).exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(CalculatorNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    /**
     * Lowercases only for the check and returns the input unchanged: "Foo" passes when "foo" is a
     * key, and "Foo" is what the next stage receives.
     */
    private String validateCalculationType(@PathParam("type") String calculationType) {
        if (!calculatorConfigurationByType.containsKey(calculationType.toLowerCase())) {
            throw CalculatorNotFoundException.withCalculationTypeNotFound();
        } else {
            return calculationType;
        }
    }

    @PUT
    @Consumes("application/vnd.vmware.vidm.calculator.configuration+json")
    @Produces("application/vnd.vmware.vidm.calculator.configuration+json")
    @Operation(summary = "Update Calculator Configuration by Type.",
            description = "Update Calculator Configuration provided the type for the tenant")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Configuration successfully updated",
                            content = @Content(mediaType = "application/vnd.vmware.vidm.calculator.configuration+json",
                                    schema = @Schema(implementation = CalculatorConfigurationMedia.class))),
            @ApiResponse(responseCode = "400",
                            description = "Calculation type is not supported or invaliddata passed as part of the request") })
    public CompletableFuture<Void> setCalculatorConfiguration(
            @Parameter(hidden = true) RoutingContext routingContext,
            @PathParam("type") final String calculationType,
            CalculatorConfigurationMedia calculatorConfigurationMedia) {
        return CompletableFuture.supplyAsync(() -> validateCalculationType(calculationType), executor)
                .thenComposeAsync(type -> {
                    CalculatorConfigurationService configurationService =
                            calculatorConfigurationByType.get(type.toLowerCase());
                    // Body conversion happens after the type check, so an unknown type is reported
                    // as 404 even when the body is also bad; a mapper exception fails the chain
                    // and reaches fail without an explicit status mapping.
                    CalculatorConfiguration calculatorConfiguration =
                            calculatorConfigurationMapper.fromMedia(calculatorConfigurationMedia);
                    CompletableFuture<CalculatorConfiguration> calculatorConfigurationFuture =
                            configurationService.save(calculatorConfiguration);
                    // The reply is built from the configuration that save completes with, so any
                    // values the service sets or changes while saving are what the client
                    // receives.
                    return calculatorConfigurationFuture.thenAcceptAsync(configuration -> {
                        CalculatorConfigurationMedia media =
                                calculatorConfigurationMapper.toMedia(configuration, type);
                        com.vmware.vidm.common.vertx.Response.ok()
                                .type("application/vnd.vmware.vidm.calculator.configuration+json").entity(media)
                                .end(routingContext);
                    }, executor);
                }, executor).exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(CalculatorNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }
}
