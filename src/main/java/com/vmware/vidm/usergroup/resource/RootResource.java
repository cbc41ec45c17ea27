/*
 * Serves the unauthenticated root of the usergroup API and replies with media that links to the
 * health check, the readiness check and the root itself. The health and readiness links come from
 * JAX-RS UriBuilder reading the Path annotations on HealthResource, so they follow changes to
 * those paths without edits here.
 */
package com.vmware.vidm.usergroup.resource;

import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.usergroup.RootMedia;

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
import jakarta.ws.rs.core.UriBuilder;

import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

/**
 * Root resource class for the service.
 */
@Component("rootResourceUserGroup")
@Path("/usergroup")
@PermitAll
@OpenAPIDefinition(
        info = @Info(
                title = "Identity Broker - usergroup service.",
                version = "Build 1.0",
                description = "Module containing REST API documentation for usergroup service.",
                contact = @Contact(url = "http://www.vmware.com/en/company/contact_sales.html"),
                license = @License(name = "Identity Broker Terms of Service",
                        url = "http://www.vmware.com/en/company/contact_sales.html")
        )
)
@Tag(name = "root", description = "The root media type for service.")
public class RootResource extends AbstractBaseResource {

    // fromResource takes HealthResource's class-level Path for the health link. path(Class,
    // String) appends the Path of its getServiceReady method, and UriBuilder throws
    // IllegalArgumentException if that method is absent or carries no Path. The cast narrows the
    // builder chain's result back to RootMedia, and a new media object is built on each call.
    static RootMedia createMicroServiceRoot() {
        return (RootMedia) new RootMedia()
                .withHealthUri(UriBuilder.fromResource(HealthResource.class).build())
                .withReadyUri(UriBuilder.fromResource(HealthResource.class).path(HealthResource.class,
                        "getServiceReady").build())
                .withSelfUri("/usergroup");
    }

    @GET
    @Produces("application/vnd.vmware.vidm.usergroup.root+json")
    @Operation(summary = "Root of the Service HATEAOS REST API.",
            description = "Provides links to all the available REST APIs endpoints.")
    @ApiResponse(responseCode = "200", description = "Returns root media with HATEAOS links",
            content = @Content(schema = @Schema(implementation = RootMedia.class)))
    public CompletableFuture<Void> getServiceRoot(
            @Parameter(hidden = true) final RoutingContext routingContext) {
        // runAsync moves building and writing the response onto the executor. The returned future
        // completes once end has been called on the routing context.
        return CompletableFuture.runAsync(() -> Response.ok()
                .entity(createMicroServiceRoot())
                .type("application/vnd.vmware.vidm.usergroup.root+json").end(routingContext), executor);
    }
}
