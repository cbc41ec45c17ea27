/*
 * Serves the root document of the crypto service's REST API. A GET on the base path reaches
 * getServiceRoot, which has createMicroServiceRoot assemble a RootMedia of links from Paths
 * constants and writes it as the response on the executor inherited from AbstractBaseResource.
 * Through @PermitAll the class is open to every caller, and its OpenAPI annotations describe the
 * API for generated documentation. The links are built anew on each request from constants alone
 * and read nothing from the request, so every caller gets the same document.
 */
package com.vmware.vidm.crypto.resource;

import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.crypto.KeyContainerType;
import com.vmware.vidm.crypto.Paths;
import com.vmware.vidm.crypto.RootMedia;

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
 * Root resource of the micro service.
 */
@Component("rootResourceCrypto")
@Path(Paths.BASE_API)
@PermitAll
@OpenAPIDefinition(
        info = @Info(
                title = "Identity Broker - crypto service.",
                version = "Build 1.0",
                description = "Module containing REST API documentation for crypto service.",
                contact = @Contact(url = "https://vendor.example/contact"),
                license = @License(name = "Identity Broker Terms of Service",
                        url = "https://vendor.example/contact")
        )
)
@Tag(name = Paths.TAG_ROOT, description = "The root media type for service.")
public class RootResource extends AbstractBaseResource {

    // Package-private and static, so it can be built without an instance. Templated routes are
    // expanded with the enum's upper-case name(). For example, KEYS_PATH with JWT gives
    // "/crypto/JWT/keys", while cert cache keys use lower case. Health links are "/crypto/health"
    // and "/crypto/health/ready".
    static RootMedia createMicroServiceRoot() {
        // Only the health and ready links leave out the BASE_API prefix. The key links share three
        // templates: KEYS_PATH is filled with JWT, SAML and SAMLENC, SIGN_PATH with JWT and SAML,
        // and UNWRAP_PATH with SAMLENC alone. UriBuilder.build fills a template's parameters in
        // order from its arguments and throws IllegalArgumentException when a value is missing, so
        // giving one of these paths a second parameter needs a second argument here. The
        // constant's name() is what gets inserted, so renaming a KeyContainerType constant changes
        // the advertised URI. The self link is passed as the plain base path string.
        return (RootMedia) new RootMedia()
                .withHealthUri(UriBuilder.fromUri(Paths.HEALTH).build())
                .withReadyUri(UriBuilder.fromUri(Paths.HEALTH + Paths.READY).build())
                .withEncryptUri(UriBuilder.fromUri(Paths.BASE_API + Paths.ENCRYPT_PATH).build())
                .withDecryptUri(UriBuilder.fromUri(Paths.BASE_API + Paths.DECRYPT_PATH).build())
                .withAsymmetricAlgorithmsUri(UriBuilder.fromUri(Paths.BASE_API + Paths.ALGORITHMS_PATH).build())
                .withGenerateJwtKeyUri(UriBuilder.fromUri(
                        Paths.BASE_API + Paths.KEYS_PATH).build(KeyContainerType.JWT.name())
                )
                .withGenerateSamlKeyUri(UriBuilder.fromUri(
                        Paths.BASE_API + Paths.KEYS_PATH).build(KeyContainerType.SAML.name())
                )
                .withGenerateSamlEncKeyUri(UriBuilder.fromUri(
                        Paths.BASE_API + Paths.KEYS_PATH).build(KeyContainerType.SAMLENC.name())
                )
                .withSignJwtUri(UriBuilder.fromUri(
                        Paths.BASE_API + Paths.SIGN_PATH).build(KeyContainerType.JWT.name())
                )
                .withSignSamlUri(UriBuilder.fromUri(
                        Paths.BASE_API + Paths.SIGN_PATH).build(KeyContainerType.SAML.name())
                )
                .withDecryptSamlUri(UriBuilder.fromUri(
                        Paths.BASE_API + Paths.UNWRAP_PATH).build(KeyContainerType.SAMLENC.name())
                )
                .withSelfUri(Paths.BASE_API);
    }

    // The same media type is set again on the response below, so keep both strings equal.
    @GET
    @Produces("application/vnd.vmware.vidm.crypto.root+json")
    @Operation(summary = "Root of the Service HATEAOS REST API.",
            description = "Provides links to all the available REST APIs endpoints.")
    @ApiResponse(responseCode = "200", description = "Returns root media with HATEAOS links",
            content = @Content(schema = @Schema(implementation = RootMedia.class)))
    public CompletableFuture<Void> getServiceRoot(@Parameter(hidden = true) RoutingContext routingContext) {
        // The returned future completes once the response has been ended on the executor thread.
        return CompletableFuture.runAsync(
                () -> Response.ok().entity(createMicroServiceRoot())
                        .type("application/vnd.vmware.vidm.crypto.root+json")
                        .end(routingContext),
                executor
        );
    }
}
