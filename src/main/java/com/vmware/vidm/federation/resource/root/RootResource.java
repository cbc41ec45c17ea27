/*
 * Serves the service root at /federation by answering GET with a media object that links to the
 * health and readiness endpoints and to itself. The GET handler writes the response on the
 * inherited executor. createMicroServiceRoot is static and reads no request state, so every link
 * comes only from the JAX-RS annotations on HealthResource plus the fixed self path.
 */
package com.vmware.vidm.federation.resource.root;

import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.federation.RootMedia;
import com.vmware.vidm.federation.resource.AbstractBaseResource;
import com.vmware.vidm.federation.resource.health.HealthResource;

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

@Component("rootResourceFederation")
@Path("/federation")
@PermitAll
@OpenAPIDefinition(info = @Info(title = "Identity Broker - federation service.",
        version = "Build 1.0",
        description = "Module containing REST API documentation for federation service.",
        contact = @Contact(url = "http://www.vmware.com/en/company/contact_sales.html"),
        license = @License(name = "Identity Broker Terms of Service",
                url = "http://www.vmware.com/en/company/contact_sales.html"))
)
@Tag(name = "root", description = "The root media type for service.")
public class RootResource extends AbstractBaseResource {

    @GET
    @Produces({ "application/vnd.vmware.vidm.federation.root+json" })
    @Operation(summary = "Root of the Service HATEAOS REST API.",
            description = "Provides links to all the available REST APIs endpoints.")
    @ApiResponse(responseCode = "200", description = "Returns root media with HATEAOS links",
            content = @Content(schema = @Schema(implementation = RootMedia.class)))
    public CompletableFuture<Void> getServiceRoot(
            @Parameter(hidden = true) RoutingContext routingContext) {
        // runAsync returns a future that completes after the response has been ended on the
        // executor; no value is carried, and a failure while building or writing the media
        // surfaces only as an exceptionally completed future.
        return CompletableFuture.runAsync(() ->
                Response.ok().entity(createMicroServiceRoot()).type("application/vnd.vmware.vidm.federation.root+json")
                        .end(routingContext), executor);
    }

    // Builds the same links on every call, because nothing here depends on tenant, host or
    // request.
    static RootMedia createMicroServiceRoot() {
        // UriBuilder.fromResource reads the class-level @Path of HealthResource, and the ready
        // link appends the @Path of its getServiceReady method to it; renaming that method breaks
        // this lookup at runtime. The cast narrows the chained builder result back to RootMedia.
        return (RootMedia) new RootMedia()
                .withHealthUri(UriBuilder.fromResource(HealthResource.class).build())
                .withReadyUri(UriBuilder.fromResource(HealthResource.class).path(HealthResource.class, "getServiceReady").build())
                .withSelfUri("/federation");
    }
}
