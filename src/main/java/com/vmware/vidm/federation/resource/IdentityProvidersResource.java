/*
 * Serves the admin endpoints for a tenant's collection of identity providers: one GET lists them,
 * and three POSTs create a SAML, an OIDC or a provisioned OIDC provider. Each POST runs the same
 * asynchronous chain on the inherited executor. It maps the request media to a provider, applies
 * the request's tenant id, hands the provider to IdentityProviderService, maps the stored result
 * back to the same media type and ends the routing context. A failure from any stage lands in one
 * exceptionally step, which the POSTs configure with exception-to-status mappings and the GET
 * leaves unmapped.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.federation.IdentityProviderListMedia;
import com.vmware.vidm.federation.OidcIdentityProviderMedia;
import com.vmware.vidm.federation.ProvisionedOidcIdentityProviderMedia;
import com.vmware.vidm.federation.SamlIdentityProviderMedia;
import com.vmware.vidm.federation.datastore.exception.IdentityProviderAlreadyExistsException;
import com.vmware.vidm.federation.datastore.exception.IdentityProviderReadOnlyFieldChangeException;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.federation.idp.InvalidIdentityProviderException;
import com.vmware.vidm.federation.mapper.mapstruct.OidcIdentityProviderMapper;
import com.vmware.vidm.federation.mapper.mapstruct.ProvisionedOidcIdentityProviderMapper;
import com.vmware.vidm.federation.mapper.mapstruct.SamlIdentityProviderMapper;
import com.vmware.vidm.federation.oidc.OidcIdpConfigurationException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.UriBuilder;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Resource which manages multiple IdentityProviders and exposes APIs for the IdentityProvider
 * collection
 */
@Component
@Path("/federation/identityproviders")
@RolesAllowed("admin")
@Tag(name = "identityProvidersV1", description = "The resource for managing IdentityProvider(s)")
public class IdentityProvidersResource extends AbstractBaseResource {

    /**
     * Used only by the two OIDC creation paths, for a debug line before mapping.
     */
    private static final Logger log = LoggerFactory.getLogger(IdentityProvidersResource.class);

    private static final String QUERY_PARAM_INCLUDE_PROVISIONED_IDPS = "includeProvisionedIdps";

    /**
     * Every endpoint here goes through this service: the list uses getIdentityProviders, the SAML
     * and OIDC creators use addIdentityProvider, and the provisioned creator uses
     * saveProvisionedOidcIdentityProvider.
     */
    @Autowired
    private IdentityProviderService identityProviderService;

    /**
     * Converts SamlIdentityProviderMedia to a provider and back; the SAML create endpoint uses
     * both directions.
     */
    @Autowired
    private SamlIdentityProviderMapper samlIdentityProviderMapper;

    /**
     * Converts OidcIdentityProviderMedia to a provider and back for the hidden OIDC create
     * endpoint.
     */
    @Autowired
    private OidcIdentityProviderMapper oidcIdentityProviderMapper;

    /**
     * Converts ProvisionedOidcIdentityProviderMedia to a provider and back for the provisioned
     * create endpoint.
     */
    @Autowired
    private ProvisionedOidcIdentityProviderMapper provisionedOidcIdentityProviderMapper;

    /**
     * Used here only to assemble the list response media from the providers the service returns.
     */
    @Autowired
    private FederationIdentityProviderServiceImpl federationIdentityProviderServiceImpl;

    @GET
    @Produces("application/vnd.vmware.vidm.federation.identityprovider.list+json")
    @Operation(summary = "Fetch all IdentityProviders for the tenant")
    @ProtectedApi(resource = "vrn:tnts:idps:*", actions = "tnts:read")
    @ApiResponse(
            responseCode = "200",
            description = "returns List of IdentityProviders",
            content = { @Content(schema = @Schema(implementation = IdentityProviderListMedia.class)) })
    public CompletableFuture<Void> getIdentityProviders(
                    @Parameter(hidden = true) RoutingContext routingContext,
                    @Parameter(hidden = true) @TenantId String tenantId,
                    @Parameter(
                            name = QUERY_PARAM_INCLUDE_PROVISIONED_IDPS,
                            description = "Use includeProvisionedIdp=true to include the provisioned idps"
                    )
                    @QueryParam(QUERY_PARAM_INCLUDE_PROVISIONED_IDPS)
                    @DefaultValue("true") final boolean includeProvisionedIdps) {
        // The list media is built from the fixed collection URI and the fetched providers inside
        // thenAcceptAsync, which also ends the response. A failure in either the fetch or the
        // media building reaches the exceptionally stage, where the plain failure handler gets no
        // status mappings.
        return identityProviderService.getIdentityProviders(
                tenantId, includeProvisionedIdps, Boolean.TRUE)
                .thenAcceptAsync(idps -> Response.ok()
                        .entity(federationIdentityProviderServiceImpl.buildIdentityProviderListMedia(
                                UriBuilder.fromUri("/federation/identityproviders")
                                        .build(tenantId), idps))
                        .type("application/vnd.vmware.vidm.federation.identityprovider.list+json")
                        .end(routingContext), executor)
                .exceptionally(Response.failure(routingContext)::fail);
    }

    @POST
    @Consumes("application/vnd.vmware.vidm.federation.samlidentityprovider+json")
    @Produces("application/vnd.vmware.vidm.federation.samlidentityprovider+json")
    @Operation(summary = "Add SAML or OIDC identity provider for the specified tenant.")
    @ProtectedApi(resource = "vrn:tnts:idps:*", actions = "tnts:manage")
    @RequestBody(
            required = true,
            content = {
                    @Content(mediaType = "application/vnd.vmware.vidm.federation.samlidentityprovider+json",
                            schema = @Schema(implementation = SamlIdentityProviderMedia.class)),
                    @Content(mediaType = "application/vnd.vmware.vidm.federation.oidcidentityprovider+json",
                            schema = @Schema(implementation = OidcIdentityProviderMedia.class)),
                    @Content(mediaType = "application/vnd.vmware.vidm.federation.provisioned.oidcidentityprovider+json",
                            schema = @Schema(implementation = ProvisionedOidcIdentityProviderMedia.class)) })
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "returns added IdentityProvider",
                    content = {
                            @Content(mediaType = "application/vnd.vmware.vidm.federation.samlidentityprovider+json",
                                    schema = @Schema(implementation = SamlIdentityProviderMedia.class)),
                            @Content(mediaType = "application/vnd.vmware.vidm.federation.oidcidentityprovider+json",
                                    schema = @Schema(implementation = OidcIdentityProviderMedia.class)),
                            @Content(mediaType = "application/vnd.vmware.vidm.federation.provisioned.oidcidentityprovider+json",
                                    schema = @Schema(implementation = ProvisionedOidcIdentityProviderMedia.class))
                            }),
            @ApiResponse(responseCode = "400", description = "identity provider information is invalid"),
            @ApiResponse(responseCode = "409", description = "OIDC IDP validation failed")})
    public CompletableFuture<Void> createIdentityProvider(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId,
            SamlIdentityProviderMedia samlIdentityProviderMedia) {

        // Mapping runs inside supplyAsync rather than before the chain, so an exception from the
        // mapper completes the future exceptionally and gets the mapped failure response instead
        // of escaping the method. The service receives the provider returned by withTenantId with
        // the request's tenant. An invalid provider becomes 400, a read-only field change becomes
        // 409, and an already-existing provider becomes 500.
        return CompletableFuture.supplyAsync(
                () -> samlIdentityProviderMapper
                        .fromSamlIdentityProviderMedia(samlIdentityProviderMedia), executor)
                .thenComposeAsync(identityProvider ->
                                identityProviderService
                                        .addIdentityProvider(identityProvider.withTenantId(tenantId)), executor)
                .thenAcceptAsync(identityProvider -> Response.ok()
                        .entity(samlIdentityProviderMapper
                                .toSamlIdentityProviderMedia(identityProvider))
                        .type("application/vnd.vmware.vidm.federation.samlidentityprovider+json")
                        .end(routingContext), executor)
                .exceptionally(Response.failure(routingContext)
                            .withMapping(InvalidIdentityProviderException.class,
                                    jakarta.ws.rs.core.Response.Status.BAD_REQUEST)
                            .withMapping(IdentityProviderReadOnlyFieldChangeException.class,
                                    jakarta.ws.rs.core.Response.Status.CONFLICT)
                            .withMapping(IdentityProviderAlreadyExistsException.class,
                                    jakarta.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR)::fail);
    }

    /**
     * Hidden OIDC variant of the create chain, using the OIDC mapper and media type. Besides the
     * SAML mappings, it also maps OidcIdpConfigurationException to 409, the same status as a
     * read-only field change.
     */
    @POST
    @Consumes("application/vnd.vmware.vidm.federation.oidcidentityprovider+json")
    @Produces("application/vnd.vmware.vidm.federation.oidcidentityprovider+json")
    @Operation(hidden = true)
    @ProtectedApi(resource = "vrn:tnts:idps:*", actions = "tnts:manage")
    public CompletableFuture<Void> createOidcIdentityProvider(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId, OidcIdentityProviderMedia oidcIdentityProviderMedia) {

        // Deferring the debug line and the conversion to the executor keeps them off the calling
        // thread, and a conversion failure flows to the exceptionally stage like any later
        // failure.
        return CompletableFuture.supplyAsync(() -> {
            log.debug("Creating OIDC identity provider");
            return oidcIdentityProviderMapper.fromOidcIdentityProviderMedia(oidcIdentityProviderMedia);
        }, executor)
                .thenComposeAsync(identityProvider -> identityProviderService
                        .addIdentityProvider(identityProvider.withTenantId(tenantId)), executor)
                .thenAcceptAsync(identityProvider -> Response.ok()
                        .entity(oidcIdentityProviderMapper
                                .toOidcIdentityProviderMedia(identityProvider))
                        .type("application/vnd.vmware.vidm.federation.oidcidentityprovider+json")
                        .end(routingContext), executor)
                .exceptionally(Response.failure(routingContext)
                        .withMapping(InvalidIdentityProviderException.class,
                                jakarta.ws.rs.core.Response.Status.BAD_REQUEST)
                        .withMapping(OidcIdpConfigurationException.class,
                                jakarta.ws.rs.core.Response.Status.CONFLICT)
                        .withMapping(IdentityProviderReadOnlyFieldChangeException.class,
                                jakarta.ws.rs.core.Response.Status.CONFLICT)
                        .withMapping(IdentityProviderAlreadyExistsException.class,
                                jakarta.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR)::fail);
    }

    @POST
    @Consumes("application/vnd.vmware.vidm.federation.provisioned.oidcidentityprovider+json")
    @Produces("application/vnd.vmware.vidm.federation.provisioned.oidcidentityprovider+json")
    @Operation(hidden = true)
    @ProtectedApi(resource = "vrn:tnts:idps:*", actions = "tnts:manage")
    @ServiceToken
    public CompletableFuture<Void> createProvisionedOidcIdentityProvider(
            @Parameter(hidden = true) RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId String tenantId, ProvisionedOidcIdentityProviderMedia provisionedOidcIdentityProviderMedia) {

        // As in the other creators, the response body is what the service returns, mapped back to
        // provisioned media, not the request body that was posted.
        return CompletableFuture.supplyAsync(() -> {
            log.debug("Saving Provisioned OIDC identity provider");
            return provisionedOidcIdentityProviderMapper.fromProvisionedOidcIdentityProviderMedia(provisionedOidcIdentityProviderMedia);
        }, executor)
                .thenComposeAsync(identityProvider -> identityProviderService
                        .saveProvisionedOidcIdentityProvider(identityProvider.withTenantId(tenantId)), executor)
                .thenAcceptAsync(identityProvider -> Response.ok()
                        .entity(provisionedOidcIdentityProviderMapper
                                .toProvisionedOidcIdentityProviderMedia(identityProvider))
                        .type("application/vnd.vmware.vidm.federation.provisioned.oidcidentityprovider+json")
                        .end(routingContext), executor)
                .exceptionally(Response.failure(routingContext)
                        .withMapping(InvalidIdentityProviderException.class,
                                jakarta.ws.rs.core.Response.Status.BAD_REQUEST)
                        .withMapping(OidcIdpConfigurationException.class,
                                jakarta.ws.rs.core.Response.Status.CONFLICT)
                        .withMapping(IdentityProviderReadOnlyFieldChangeException.class,
                                jakarta.ws.rs.core.Response.Status.CONFLICT)::fail);
    }
}
