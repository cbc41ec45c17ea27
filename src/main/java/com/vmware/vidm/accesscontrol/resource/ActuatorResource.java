/*
 * Offers hidden diagnostic endpoints for admin or operator callers: one triggers a heap dump and
 * returns the dump file's name, and one returns a text thread dump. Both pass the Spring Boot
 * actuator call and the reply to the shared executor. Any failure is handed to routingContext.fail
 * without being mapped to a status code.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.common.vertx.Response;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.concurrent.CompletableFuture;

import org.springframework.boot.actuate.management.HeapDumpWebEndpoint;
import org.springframework.boot.actuate.management.ThreadDumpEndpoint;
import org.springframework.stereotype.Component;

/**
 * Hidden keeps this resource out of the generated API description, though RolesAllowed still
 * applies to its routes.
 */
@Component
@RolesAllowed(value = {"admin", "operator"})
@Tag(name = "actuator", description = "Actuator resource operations.")
@Path("/acs/actuator")
@Hidden
public class ActuatorResource extends AbstractBaseResource {

    // Spring Boot's heap dump endpoint. It is called directly here, not over its own actuator URL.
    private final HeapDumpWebEndpoint heapDumpWebEndpoint;
    private final ThreadDumpEndpoint threadDumpEndpoint;

    public ActuatorResource(HeapDumpWebEndpoint heapDumpWebEndpoint, ThreadDumpEndpoint threadDumpEndpoint) {
        this.heapDumpWebEndpoint = heapDumpWebEndpoint;
        this.threadDumpEndpoint = threadDumpEndpoint;
    }

    // The live query parameter goes unchanged to heapDump, so leaving it out passes null to the
    // actuator endpoint.
    @GET
    @Path("/heapdump")
    @Produces("text/plain")
    @Operation(description = "Generates heap dump file in /tmp folder.", hidden = true)
    @ApiResponse(responseCode = "200", description = "Generation of heap dump completed successfully.")
    public CompletableFuture<Void> generateHeapDump(@Parameter(hidden = true) final RoutingContext routingContext,
                                               @Parameter(description= "Dump live objects") @QueryParam("live") Boolean live) {
        // The reply holds only the filename of the dump resource, not its contents. The dump
        // itself stays wherever the actuator endpoint wrote it.
        return CompletableFuture.supplyAsync(() -> heapDumpWebEndpoint.heapDump(live), executor)
                .thenAcceptAsync(heapDumpResponse -> Response.ok().data(heapDumpResponse.getBody().getFilename()).end(routingContext), executor)
                .exceptionally(e -> { routingContext.fail(e); return null; });
    }

    @GET
    @Path("/threaddump")
    @Produces("text/plain")
    @Operation(description = "Generates thread dump.", hidden = true)
    @ApiResponse(responseCode = "200", description = "Generation of thread dump completed successfully.")
    public CompletableFuture<Void> generateThreadDump(@Parameter(hidden = true) final RoutingContext routingContext) {
        // The thread dump text itself is the response body. A failure is handed to
        // routingContext.fail in the exceptionally stage, and no reply is sent.
        return CompletableFuture.supplyAsync(threadDumpEndpoint::textThreadDump, executor)
                .thenAcceptAsync(threadDump -> Response.ok().data(threadDump).end(routingContext), executor)
                .exceptionally(e -> { routingContext.fail(e); return null; });
    }

}
