/*
 * Serves the public root document of the migration API at /migration. The document is a RootMedia
 * with a self link to the base path and a health link built from the invoke path. The handler
 * builds and writes it on the executor inherited from AbstractBaseResource rather than on the
 * calling thread.
 */
package com.vmware.vidm.migration.resource;

import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.migration.Paths;
import com.vmware.vidm.migration.RootMedia;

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
 * Root resource of the migration service.
 */
@Component("rootResourceMigration")
@Path(Paths.BASE_PATH)
@PermitAll
@OpenAPIDefinition(
      info = @Info(
            title = "Identity Broker Migration.",
            version = "Build 1.0",
            description = "Module containing REST API documentation for Identity Broker migration.",
            contact = @Contact(
                  url = "https://sales.example/contact"
            ),
            license = @License(
                  name = "Identity Broker Terms of Service",
                  url = "https://sales.example/contact"
            )
      )
)
@Tag(name = "root", description = "The root media type for service.")
public class RootResource extends AbstractBaseResource {

   // Builds a fresh RootMedia on each call. UriBuilder turns Paths.INVOKE_PATH into the relative
   // URI /invoke for the health link, and the self link is /migration. The method is static
   // because it needs no injected state.
   static RootMedia createMicroServiceRoot() {
      // The cast is needed because withSelfUri's declared return type is the wider AbstractMediaType.
      return (RootMedia) new RootMedia()
            .withHealthUri(
                  UriBuilder.fromUri(Paths.INVOKE_PATH)
                        .build()
            )
            .withSelfUri(Paths.BASE_PATH);
   }

   // Handles GET on the base path itself. The class-level @PermitAll lets this through without the
   // admin role that MigrationResource requires. The vendor media type in @Produces is repeated on
   // the response below, so the declared and the sent types match.
   @GET
   @Produces("application/vnd.vmware.vidm.migration.root+json")
   @Operation(summary = "Root of the Service HATEAOS REST API.",
         description = "Provides links to all the available REST APIs endpoints."
   )
   @ApiResponse(responseCode = "200",
         description = "Returns root media with HATEAOS links",
         content = @Content(schema = @Schema(implementation = RootMedia.class))
   )
   public CompletableFuture<Void> getServiceRoot(@Parameter(hidden = true) RoutingContext routingContext) {

      // runAsync hands the work to the injected executor, and the returned future completes after
      // end has written the response. With no exceptionally stage here, an exception while
      // building or writing only leaves that future completed exceptionally.
      return CompletableFuture.runAsync(() ->
                  Response.ok()
                        .entity(createMicroServiceRoot())
                        .type("application/vnd.vmware.vidm.migration.root+json")
                        .end(routingContext),
            executor);
   }
}
