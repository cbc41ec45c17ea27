/*
 * Serves the SAML service provider metadata XML for a tenant at a fixed path that all callers may
 * reach. The tenant id or alias is resolved first. SamlSpMetadataService then builds the XML with
 * an absolute URI factory taken from the request context, and the XML is written as a 200 response
 * on the executor. On failure, an InvalidTenantException is mapped to 400 Bad Request.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.federation.authenticator.saml.SamlSpMetadataService;
import com.vmware.vidm.federation.exception.InvalidTenantException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/federation/metadata/saml/sp.xml")
@Component
@PermitAll
@Tag(name = "samlMetadata", description = "Service SAML metadata endpoint")
public class SamlMetadataResource extends AbstractBaseResource
{
    /**
     * Generates the metadata XML asynchronously from a resolved tenant id and a URI factory.
     */
    @Autowired
    private SamlSpMetadataService spMetaData;

    /**
     * This method returns XML metadata of the Service provider.
     * An invalid tenant is answered with 400 Bad Request.
     *
     * @param tenantId the tenant id or alias
     * @param routingContext the request routing context
     * @return a future completed once the response is written
     */
    @GET
    @Produces("text/xml")
    @Operation(
            summary = "SAML service provider metadata endpoint",
            description = "Endpoint to provide XML metadata for the Federation service SAML service provider. ."
    )
    @ApiResponse(
            responseCode = "200",
            description = "SAML metadata is provided in the body of the response",
            content = @Content(schema = @Schema(implementation = String.class))
    )
    public CompletableFuture<Void> getSamlServiceProviderMetadata(
            @Parameter(hidden = true) @TenantId String tenantId,
            @Parameter(hidden = true) RoutingContext routingContext
    )
    {
        // The alias is resolved first so that the metadata is generated for the real tenant id.
        String resolvedTenantId = getTenantIdByAlias(tenantId);

        // The URI factory comes from a request context built from this routing context, so
        // absolute URIs are derived from the incoming request. After the XML is produced, a 200
        // response carrying it is written on the executor. In the failure mapping,
        // InvalidTenantException maps to BAD_REQUEST, and other exceptions are left to the failure
        // helper's own handling.
        return spMetaData.generateXml(resolvedTenantId,
                this.requestContextHelper.getRequestContextBuilder(routingContext).build()
                        .getAbsoluteUriFactory())
                .thenAcceptAsync(xml -> com.vmware.vidm.common.vertx.Response.ok().data(xml)
                        .end(routingContext), executor)
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(InvalidTenantException.class, Response.Status.BAD_REQUEST)::fail);
    }
}
