/*
 * Serves a tenant's SAML service provider metadata over HTTP in three forms: raw XML, the same XML
 * as a downloadable attachment, and a JSON details document with links. It also validates SAML
 * metadata XML posted by a caller. Each read endpoint resolves the tenant from the request's
 * tenant value, builds an absolute URI factory from the current request and asks the metadata
 * service for an asynchronous result. The Vert.x response is then written on the executor
 * inherited from the base class. Failures of those futures pass through one mapping that turns
 * InvalidTenantException into 404 and leaves other errors to the failure response's own handling.
 * The class keeps no per-request state; only the injected service and mapper are shared.
 */
package com.vmware.vidm.federation.resource.broker;

import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.federation.authenticator.saml.SamlSpMetadataService;
import com.vmware.vidm.federation.broker.SamlMetadataValidationResponse;
import com.vmware.vidm.federation.broker.SamlSpMetadataMedia;
import com.vmware.vidm.federation.broker.SamlXmlMetadata;
import com.vmware.vidm.federation.exception.InvalidTenantException;
import com.vmware.vidm.federation.login.context.AbsoluteUriFactory;
import com.vmware.vidm.federation.login.context.RequestContext;
import com.vmware.vidm.federation.mapper.mapstruct.SamlSpMetadataMapper;
import com.vmware.vidm.federation.resource.AbstractBaseResource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Tag(name = "samlSpMetadata", description = "Endpoints to fetch SAML metadata for a service provider (SP)")
@Component
@Path("/federation/broker/saml-sp-metadata")
@PermitAll
public class BrokerSamlSpMetadataResource extends AbstractBaseResource {

    /**
     * Format for the Content-Disposition header of download-xml. The %s takes the tenant value
     * from the request, lowercased, so a tenant given as Tenant1.Example.com yields the file name
     * tenant1.example.com-saml-sp-metadata.xml.
     */
    private static final String CONTENT_DISPOSITION_FILE_ATTACHMENT_FORMAT = "attachment; filename=%s-saml-sp-metadata.xml";

    /**
     * Produces the metadata XML, the details object and validation results, each as a
     * CompletableFuture that the endpoints chain their response writing onto.
     */
    @Autowired private SamlSpMetadataService spMetadataService;

    /**
     * Turns the details object from the service into the JSON media returned by the details
     * endpoint, to which link URIs are then added.
     */
    @Autowired private SamlSpMetadataMapper samlSpMetadataMapper;

    /**
     * Returns the metadata XML as a text/xml body. A tenant that the service rejects with
     * InvalidTenantException ends as 404.
     */
    @GET
    @Path("xml")
    @Produces("text/xml")
    @Operation(
            summary = "Get SAML service provider metadata XML",
            description =
                    "This endpoint is responsible for fetching of SAML service provider metadata XML.")
    @ApiResponses(
            value = {
                @ApiResponse(
                        responseCode = "200",
                        description =
                                "Successfully fetched the SAML service provider metadata XML.",
                        content =
                                @Content(
                                        mediaType = "text/xml",
                                        schema = @Schema(implementation = String.class))),
                @ApiResponse(
                        responseCode = "404",
                        description = "SAML service provider metadata does not exist.")
            })
    public CompletableFuture<Void> getSamlServiceProviderMetadataXml(
            @Parameter(hidden = true) @TenantId final String tenantUuidOrFullDomain,
            @Parameter(hidden = true) final RoutingContext routingContext) {

        // The alias lookup runs before any future is created, so an exception it throws leaves
        // this method directly instead of passing through the exceptionally mapping below.
        String tenantId = getTenantIdByAlias(tenantUuidOrFullDomain);
        // thenAcceptAsync moves response writing onto the executor. The exceptionally stage sits
        // after both generation and writing, so it catches a failure from either one.
        return spMetadataService
                .generateXml(tenantId, getAbsoluteUriFactory(routingContext))
                .thenAcceptAsync(
                        samlMetadataXml ->
                                com.vmware.vidm.common.vertx.Response.ok().data(samlMetadataXml).end(routingContext), executor)
                .exceptionally(
                        com.vmware.vidm.common.vertx.Response.failure(routingContext)
                                .withMapping(InvalidTenantException.class, Response.Status.NOT_FOUND)::fail);
    }

    /**
     * Sends the same XML as the xml endpoint, but as application/octet-stream with an attachment
     * disposition, so a browser saves it as a file rather than showing it.
     */
    @GET
    @Path("download-xml")
    @Produces("application/octet-stream")
    @Operation(
            summary = "Download SAML service provider metadata XML",
            description =
                    "This endpoint is responsible for downloading SAML service provider metadata XML as a file attachment.",
            security = {})
    @ApiResponses(
            value = {
                @ApiResponse(
                        responseCode = "200",
                        description =
                                "The SAML service provider metadata XML was successfully returned as byte stream.",
                        content =
                                @Content(
                                        mediaType = "application/octet-stream",
                                        schema = @Schema(implementation = byte[].class))),
                @ApiResponse(
                        responseCode = "404",
                        description = "The SAML service provider metadata does not exist.")
            })
    public CompletableFuture<Void> getSamlServiceProviderMetadataDownload(
            @Parameter(hidden = true) @TenantId final String tenantUuidOrFullDomain,
            @Parameter(hidden = true) final RoutingContext routingContext) {

        // The resolved ID feeds the service, while the header below uses the tenant value exactly
        // as it arrived, only lowercased.
        String tenantId = getTenantIdByAlias(tenantUuidOrFullDomain);
        // Generation is the same as in the xml endpoint; only the response built in the callback
        // differs, with its type and Content-Disposition header set before end is called.
        return spMetadataService
                .generateXml(tenantId, getAbsoluteUriFactory(routingContext))
                .thenAcceptAsync(
                        samlMetadataXml ->
                                com.vmware.vidm.common.vertx.Response.ok()
                                        .data(samlMetadataXml)
                                        .type("application/octet-stream")
                                        .header(
                                                "Content-Disposition",
                                                String.format(
                                                        CONTENT_DISPOSITION_FILE_ATTACHMENT_FORMAT,
                                                        tenantUuidOrFullDomain.toLowerCase()))
                                        .end(routingContext),
                        executor)
                .exceptionally(
                        com.vmware.vidm.common.vertx.Response.failure(routingContext)
                                .withMapping(InvalidTenantException.class, Response.Status.NOT_FOUND)::fail);
    }

    /**
     * Returns the metadata details as JSON, carrying a self link plus links to the xml and
     * download-xml endpoints.
     */
    @GET
    @Path("details")
    @Produces("application/vnd.vmware.vidm.federation.broker.samlspmetadata.details+json")
    @Operation(
            summary = "Get SAML service provider metadata details",
            description =
                    "This endpoint is responsible for fetching SAML service provider metadata details including certificates.",
            security = {})
    @ApiResponses(
            value = {
                @ApiResponse(
                        responseCode = "200",
                        description =
                                "The SAML service provider metadata details were successfully returned .",
                        content =
                                @Content(
                                        mediaType =
                                                "application/vnd.vmware.vidm.federation.broker.samlspmetadata.details+json",
                                        schema =
                                                @Schema(implementation = SamlSpMetadataMedia.class))),
                @ApiResponse(
                        responseCode = "404",
                        description = "The SAML service provider metadata does not exist.")
            })
    public CompletableFuture<Void> getSamlServiceProviderMetadataDetails(
            @Parameter(hidden = true) @TenantId final String tenantUuidOrFullDomain,
            @Parameter(hidden = true) final RoutingContext routingContext) {

        String tenantId = getTenantIdByAlias(tenantUuidOrFullDomain);
        // thenApplyAsync runs mapping and link building on the executor. The plain thenAccept that
        // writes the response then runs on whichever thread completed that mapping. The three
        // links are fixed relative paths, so changing this resource's @Path or the sub-paths also
        // requires changing these strings.
        return spMetadataService
                .generateDetails(tenantId, getAbsoluteUriFactory(routingContext))
                .thenApplyAsync(
                        samlMetadataDetails ->
                                samlSpMetadataMapper
                                        .toSamlSpMetadataMedia(samlMetadataDetails)
                                        .withSelfUri(
                                                "/federation/broker/saml-sp-metadata/details")
                                        .withUriAdded(
                                                "xml", "/federation/broker/saml-sp-metadata/xml")
                                        .withUriAdded(
                                                "download-xml",
                                                "/federation/broker/saml-sp-metadata/download-xml"),
                        executor)
                .thenAccept(
                        samlSpMetadataMedia ->
                                com.vmware.vidm.common.vertx.Response.ok().entity(samlSpMetadataMedia).end(routingContext))
                .exceptionally(
                        com.vmware.vidm.common.vertx.Response.failure(routingContext)
                                .withMapping(InvalidTenantException.class, Response.Status.NOT_FOUND)::fail);
    }

    /**
     * Checks SAML metadata XML sent in the request body and returns the service's validation
     * result as JSON. Unlike the other endpoints, it resolves no tenant and builds no URI factory.
     */
    @POST
    @Path("validate")
    @Consumes("application/vnd.vmware.vidm.federation.broker.metadata+json")
    @Produces("application/vnd.vmware.vidm.federation.broker.samlMetadataValidationResponse+json")
    @Operation(
            summary = "Validate SAML metadata",
            description =
                    "This endpoint is responsible for validating SAML metadata XML.")
    @ApiResponses(
            value = {
                @ApiResponse(
                        responseCode = "200",
                        description = "Successfully validated the SAML metadata XML.",
                        content =
                                @Content(
                                        mediaType =
                                                "application/vnd.vmware.vidm.federation.broker.samlMetadataValidationResponse+json",
                                        schema =
                                                @Schema(
                                                        implementation =
                                                                SamlMetadataValidationResponse
                                                                        .class))),
                @ApiResponse(
                        responseCode = "404",
                        description = "Validate SAML metadata does not exist.")
            })
    public CompletableFuture<Void> validateSamlMetadata(
            @Parameter(hidden = true) final RoutingContext routingContext,
            SamlXmlMetadata samlXmlMetadata) {
        // The same InvalidTenantException-to-404 mapping as the read endpoints is attached here,
        // so a validation future failing with that exception also ends as 404.
        return spMetadataService
                .validateMetadata(samlXmlMetadata)
                .thenAcceptAsync(
                        metadataValidationResponse ->
                                com.vmware.vidm.common.vertx.Response.ok().entity(metadataValidationResponse).end(routingContext),
                        executor)
                .exceptionally(
                        com.vmware.vidm.common.vertx.Response.failure(routingContext)
                                .withMapping(InvalidTenantException.class, Response.Status.NOT_FOUND)::fail);
    }

    /**
     * Builds a new request context from the current routing context on each call and returns only
     * its absolute URI factory, which is handed to the service for the request being served.
     * Nothing is cached between requests.
     */
    private AbsoluteUriFactory getAbsoluteUriFactory(
            @Parameter(hidden = true) final RoutingContext routingContext) {
        RequestContext requestContext =
                requestContextHelper.getRequestContextBuilder(routingContext).build();
        return requestContext.getAbsoluteUriFactory();
    }
}
