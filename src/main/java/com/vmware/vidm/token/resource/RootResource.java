/*
 * Serves the service root at /token as a hypermedia document. Its links are derived from the
 * JAX-RS @Path annotations of the other resource classes, so changing a resource's path changes
 * its link here without edits. The handler builds the media on the shared executor and writes it
 * with the root media type. Class-level annotations also supply the OpenAPI title, description and
 * license for the whole service.
 */
package com.vmware.vidm.token.resource;

import static jakarta.ws.rs.core.UriBuilder.fromResource;
import static java.util.concurrent.CompletableFuture.runAsync;

import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.token.RootMedia;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.info.Contact;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.info.License;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

/**
 * Root resource for the entire micro-service.
 */
@Component("rootResourceToken")
@Path("/token")
@PermitAll
@OpenAPIDefinition(
        info = @Info(
                title = "Identity Broker - Token service.",
                version = "Build 1.0",
                description = "Module containing REST API documentation for Token service.",
                contact = @Contact(url = "http://www.vmware.com/en/company/contact_sales.html"),
                license = @License(
                        name = "Identity Broker Terms of Service",
                        url = "http://www.vmware.com/en/company/contact_sales.html")))
@Tag(name="root", description = "The root media type for service.")
public class RootResource extends AbstractBaseResource {

    // The same content type appears in @Produces and is set again explicitly on the response
    // below, so the two strings must be changed together.
    @GET
    @Produces("application/vnd.vmware.vidm.token.root+json")
    @Operation(summary = "Root of the Service HATEOAS REST API.",
            description = "Provides links to all the available REST APIs endpoints.")
    @ApiResponse(responseCode = "200", description = "Returns root media with links",
            content = @Content(schema = @Schema(implementation = RootMedia.class)))
    public CompletableFuture<Void> getServiceRoot(
            @Parameter(hidden = true) RoutingContext routingContext) {
        // The root media is rebuilt on every request rather than cached; building it only reads
        // annotations, so the cost is small.
        return runAsync(() -> Response.ok().entity(createMicroServiceRoot())
                .type("application/vnd.vmware.vidm.token.root+json").end(routingContext), executor);
    }

    /**
     * Creates and returns root for the micro-service.
     * It builds the URIs of the resources from their resource classes.
     *
     * @return Micro-services root resource.
     */
    static RootMedia createMicroServiceRoot() {
        // fromResource reads each class's @Path and throws IllegalArgumentException if it is
        // absent. The readiness link appends getServiceReady's @Path, giving /token/health/ready.
        // The self link is a literal, so it must be kept equal to this class's @Path by hand.
        return (RootMedia) new RootMedia()
                .withHealthUri(fromResource(HealthResource.class).build())
                .withReadyUri(fromResource(HealthResource.class).path(HealthResource.class, "getServiceReady").
                        build())
                .withTokensUri(fromResource(TokensResource.class).build())
                .withTokenRevocationsUri(fromResource(TokenRevocationsResource.class).build())
                .withTokenValidatorUri(fromResource(TokenValidatorResource.class).build())
                .withSelfUri("/token");

    }
}
