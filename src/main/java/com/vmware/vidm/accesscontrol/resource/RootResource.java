/*
 * Serves the root of the Access Control Service API: a GET on /acs returns a document holding a
 * self link and named links to the service's other endpoints. The class also carries the OpenAPI
 * title, description, contact and license metadata, and declares an HTTP basic-auth security
 * scheme named basic_auth for the generated API docs. Each request builds a fresh link document on
 * the inherited executor and writes it straight to the Vert.x RoutingContext.
 */
package com.vmware.vidm.accesscontrol.resource;

import com.vmware.vidm.accesscontrol.AcsRoot;
import com.vmware.vidm.common.vertx.Response;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.info.Contact;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.info.License;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

@Component
@Path("/acs")
@PermitAll
@OpenAPIDefinition(
        info = @Info(
                title = "Identity Broker - Access Control Service",
                version = "Build 1.0",
                description = "Access Control service REST API documentation.",
                contact = @Contact(
                        url = "http://www.vendor.example/en/company/contact_sales.html"
                ),
                license = @License(
                        name = "Identity Broker Terms of Service",
                        url = "http://www.vendor.example/en/company/contact_sales.html"
                )
        )
)
@SecurityScheme(type= SecuritySchemeType.HTTP, name = "basic_auth", scheme = "basic", description = "The HTTP Basic authentication scheme. The 'Authorization' header is formed using 'Basic ' + base64Encode(client_id + ':' + client_secret)")
@Tag(name = "acs", description = "Endpoint for ACS.")
public class RootResource extends AbstractBaseResource {

    // Returns 200 with the root media type. It takes only the RoutingContext because the links
    // depend on neither the tenant nor the caller.
    @GET
    @Produces("application/vnd.vmware.horizon.manager.root+json")
    @Operation(
            summary = "Root of the Access Control Service HATEAOS REST API.",
            description = "Provides links to all the available REST APIs endpoints."
    )
    @ApiResponse(responseCode = "200", description = "successful operation",
            content = @Content(mediaType = "application/vnd.vmware.horizon.manager.root+json",
                    schema = @Schema(implementation = AcsRoot.class)))
    public CompletableFuture<Void> getAcsRoot(@Parameter(hidden = true) RoutingContext routingContext) {
        // runAsync submits building and writing the response to executor. The returned future
        // completes once the response has been ended, or exceptionally if building it throws.
        return CompletableFuture.runAsync(
                () ->
                        Response.ok()
                                .entity(createAcsRoot())
                                .type("application/vnd.vmware.horizon.manager.root+json")
                                .end(routingContext),
                executor);
    }

    // Fixed link table: each key names a relation and each value is an absolute path under /acs,
    // for example my_rules points at /acs/rules/me. An endpoint that clients should discover from
    // the root needs its own withUriAdded entry here. The cast restores the AcsRoot type for the
    // return value.
    private static AcsRoot createAcsRoot() {
        return (AcsRoot) new AcsRoot()
                .withSelfUri("/acs")
                .withUriAdded("rulesets", "/acs/rulesets")
                .withUriAdded("services", "/acs/services")
                .withUriAdded("associations", "/acs/associations")
                .withUriAdded("rules", "/acs/rules")
                .withUriAdded("my_rules", "/acs/rules/me")
                .withUriAdded("effectiverulesets", "/acs/effectiverulesets")
                .withUriAdded("notify/usergroupchange", "/acs/notify/usergroupchange")
                .withUriAdded("health", "/acs/health")
                .withUriAdded("ready", "/acs/health/ready")
                .withUriAdded("metrics", "/acs/metrics")
                .withUriAdded("testLoginTokens", "/acs/test-login/tokens");
    }

}
