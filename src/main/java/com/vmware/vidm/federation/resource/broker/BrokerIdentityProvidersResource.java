/*
 * Exposes admin-only REST endpoints for creating an identity provider and for listing a tenant's
 * identity providers, and documents both for OpenAPI. Creation runs as one asynchronous chain: the
 * request media is mapped to a domain identity provider, checked by a token validator that gets
 * the routing context, given the caller's tenant id, stored through the broker service, mapped
 * back to media and written as a 201. Listing reads through the identity provider service, maps
 * the result to a list media and writes a 200. Both handlers return a CompletableFuture<Void> and
 * write their own response. Failures go to the shared failure responder, which for creation also
 * maps specific exception types to HTTP statuses.
 */
package com.vmware.vidm.federation.resource.broker;

import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.federation.broker.BrokerIdentityProviderList;
import com.vmware.vidm.federation.broker.BrokerIdentityProviderMedia;
import com.vmware.vidm.federation.broker.BrokerIdentityProvidersService;
import com.vmware.vidm.federation.exception.broker.BrokerIdPRuleSetRuntimeException;
import com.vmware.vidm.federation.idp.IdentityProviderNameAlreadyExistException;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.federation.idp.InvalidIdentityProviderException;
import com.vmware.vidm.federation.idp.validation.IdentityProviderTokenValidator;
import com.vmware.vidm.federation.mapper.mapstruct.BrokerIdentityProviderMapper;
import com.vmware.vidm.federation.oidc.OidcIdpConfigurationException;
import com.vmware.vidm.federation.oidc.OidcIdpTimeoutException;
import com.vmware.vidm.federation.resource.AbstractBaseResource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.RolesAllowed;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Validated
@Component
@Path("/federation/broker/identity-providers")
@RolesAllowed("admin")
@Tags({@Tag(name = "administration", description = "Identity Broker API management endpoints"),
       @Tag(name = "identityProviders", description = "Endpoints for operations with identity providers")})
public class BrokerIdentityProvidersResource extends AbstractBaseResource implements BrokerSecuritySchemes {

    // Sample OIDC create payload, used as both the request example and the 201 response example.
    // It is built only from literal concatenation, so it is a compile-time constant, which
    // annotation attribute values must be.
    private static final String OIDC_REQUEST_RESPONSE_CREATE_IDP = "{\n" +
                                                                   "  \"idp_name\": \"example_idp_name\",\n" +
                                                                   "  \"idp_type\": \"OIDC\",\n" +
                                                                   "  \"directory_list\": [\n" +
                                                                   "    {\n" +
                                                                   "      \"id\": \"urn:uuid:a200fc0b-5222-97f2-9cfd-c6df2c2c07e4\"\n" +
                                                                   "    }\n" +
                                                                   "  ],\n" +
                                                                   "  \"oidc_profile\": {\n" +
                                                                   "    \"client_id\": \"my-auth-grant-client1\",\n" +
                                                                   "    \"client_secret\": \"my-auth-grant-client1-secret\",\n" +
                                                                   "    \"configuration_url\": \"https://example.com/.well-known/openid-configuration\",\n" +
                                                                   "    \"oidc_user_attribute_mapping\": {\n" +
                                                                   "      \"email\": \"user_email\"\n" +
                                                                   "    },\n" +
                                                                   "    \"authorize_params\": {\n" +
                                                                   "      \"param1\": \"param1_value\"\n" +
                                                                   "    },\n" +
                                                                   "    \"token_params\": {\n" +
                                                                   "      \"param1\": \"param1_value\"\n" +
                                                                   "    },\n" +
                                                                   "    \"pass_through_claims\": false,\n" +
                                                                   "    \"open_id_user_identifier_attribute\": \"sub\",\n" +
                                                                   "    \"internal_user_identifier_attribute\": \"ExternalId\"\n" +
                                                                   "  }\n" +
                                                                   "}";

    // Sample SAML create payload, used the same way as the OIDC sample. Like that sample, it must
    // stay a constant expression so the annotations compile.
    private static final String SAML_REQUEST_RESPONSE_CREATE_IDP = "{\n" +
            "  \"idp_name\": \"example_idp_name\",\n" +
            "  \"idp_type\": \"SAML\",\n" +
            "  \"directory_list\": [\n" +
            "    {\n" +
            "      \"id\": \"urn:uuid:a200fc0b-5222-97f2-9cfd-c6df2c2c07e4\"\n" +
            "    }\n" +
            "  ],\n" +
            "  \"jit_enabled\" : true,\n" +
            "  \"saml_profile\": {\n" +
            "      \"saml_metadata_url\": \"https://dev-number.okta.com/app/APP_ID/sso/saml/metadata\",\n" +
            "      \"saml_name_id_user_attribute_mapping\": {\n" +
            "           \"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\" : \"userName\"\n" +
            "       },\n" +
            "      \"request_name_id_format_type\": \"urn:oasis:names:tc:SAML:2.0:nameid-format:transient\",\n" +
            "      \"request_preferred_binding\": \"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\",\n" +
            "      \"send_subject_in_request\": true,\n" +
            "      \"send_subject_with_mapping\": true,\n" +
            "  \"jit_group_membership_attr_name\": \"groups\",\n" +
            "  \"saml_pass_through_claim_names\": []\n" +
            "  }\n" +
            "}";

    // Converts between API media and domain identity providers in both directions and also builds
    // the list media. Because the fields are injected, they stay null unless Spring creates this
    // bean.
    @Autowired
    private BrokerIdentityProviderMapper brokerIdentityProviderMapper;
    // Persists new identity providers; the create endpoint uses only this service.
    @Autowired
    private BrokerIdentityProvidersService brokerIdentityProvidersManagement;
    // Supplies the tenant's identity providers for the list endpoint.
    @Autowired
    private IdentityProviderService identityProviderService;

    // The request body must use the same vendor media type that is produced, and the caller needs
    // the manage action on the identity provider resource, which is stricter than the read action
    // the list endpoint needs.
    @POST
    @Produces("application/vnd.vmware.vidm.federation.broker.identityprovider+json")
    @Consumes("application/vnd.vmware.vidm.federation.broker.identityprovider+json")
    @Operation(summary = "Create a new identity provider",
               description = "This endpoint is responsible for creating" +
                             " an identity provider."   +
                             " Note that SAML type identity providers are currently not supported for vCenter.",
               security = @SecurityRequirement(name = "admin"))
    @ProtectedApi(resource = "vrn:tnts:idps:*",
                  actions = "tnts:manage")
    @RequestBody(required = true,
                 content = {@Content(mediaType = "application/vnd.vmware.vidm.federation.broker.identityprovider+json",
                 schema = @Schema(implementation = BrokerIdentityProviderMedia.class),
                 examples = {@ExampleObject(name = "request_for_oidc", value = OIDC_REQUEST_RESPONSE_CREATE_IDP),
                             @ExampleObject(name = "request_for_saml", value = SAML_REQUEST_RESPONSE_CREATE_IDP)})})
    @ApiResponses({
                   // Only 201, 400 and 409 are documented here; the handler's exception mapping
                   // also produces 504 and 500.
                   @ApiResponse(responseCode = "201",
                                description = "The identity provider was successfully added.",
                                content = {@Content(mediaType = "application/vnd.vmware.vidm.federation.broker.identityprovider+json",
                                                    schema = @Schema(implementation = BrokerIdentityProviderMedia.class),
                                                    examples = {@ExampleObject(name = "response_for_oidc",
                                                                value = OIDC_REQUEST_RESPONSE_CREATE_IDP),
                                                                @ExampleObject(name = "response_for_saml",
                                                                                 value = SAML_REQUEST_RESPONSE_CREATE_IDP)})}),
                   @ApiResponse(responseCode = "400", description = "The identity provider information is invalid."),
                   @ApiResponse(responseCode = "409", description = "An identity provider with the same name already exists.")
                  })
    public CompletableFuture<Void> createNewIdentityProvider(
        @Parameter(hidden = true) final RoutingContext routingContext,
        @Parameter(hidden = true) @TenantId final String tenantId,
        @Valid final BrokerIdentityProviderMedia brokerIdentityProviderMedia) {
        // Each step uses the inherited executor, so mapping, validation and creation all run off
        // the calling thread. validateAndThrow returns a future of the validated identity
        // provider, which is why the next stage can call withTenantId on it. The tenant id is
        // stamped only after validation, just before creation. The non-async thenApply and
        // thenAccept run on whichever thread finished creation. In exceptionally, an invalid
        // provider or a bad OIDC configuration becomes 400, an OIDC timeout becomes 504, a
        // duplicate name becomes 409 and a rule-set runtime error becomes 500. Any other failure
        // goes to the responder with no mapping.
        return CompletableFuture.supplyAsync(
            () -> brokerIdentityProviderMapper.fromBrokerIdentityProviderMedia(brokerIdentityProviderMedia), executor)
            .thenComposeAsync(
                identityProvider -> new IdentityProviderTokenValidator(routingContext, identityProvider, executor)
                    .validateAndThrow(), executor)
            .thenComposeAsync(
                identityProvider -> brokerIdentityProvidersManagement
                    .createIdentityProvider(identityProvider.withTenantId(tenantId)), executor)
            .thenApply(
                brokerIdentityProvider -> brokerIdentityProviderMapper
                    .toBrokerIdentityProviderMedia(routingContext, brokerIdentityProvider))
            .thenAccept(
                identityProviderMedia -> Response
                    .<BrokerIdentityProviderMedia>create()
                    .status(jakarta.ws.rs.core.Response.Status.CREATED)
                    .entity(identityProviderMedia)
                    .type("application/vnd.vmware.vidm.federation.broker.identityprovider+json")
                    .end(routingContext))
            .exceptionally(Response.failure(routingContext)
                .withMapping(InvalidIdentityProviderException.class, jakarta.ws.rs.core.Response.Status.BAD_REQUEST)
                .withMapping(OidcIdpTimeoutException.class, jakarta.ws.rs.core.Response.Status.GATEWAY_TIMEOUT)
                .withMapping(OidcIdpConfigurationException.class, jakarta.ws.rs.core.Response.Status.BAD_REQUEST)
                .withMapping(IdentityProviderNameAlreadyExistException.class, jakarta.ws.rs.core.Response.Status.CONFLICT)
                .withMapping(BrokerIdPRuleSetRuntimeException.class,
                    jakarta.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR)::fail);
    }

    // This endpoint needs only the read action, unlike creation, and it answers with a separate
    // list media type.
    @GET
    @Produces("application/vnd.vmware.vidm.federation.broker.identityprovider.list+json")
    @Operation(summary = "Get a summarized list of identity providers", description =
        "This endpoint is responsible for fetching a summarized list of identity providers.",
               security = @SecurityRequirement(name = "admin"))
    @ApiResponse(responseCode = "200", description = "Identity providers list returned successfully.",
                 content = {@Content(mediaType = "application/vnd.vmware.vidm.federation.broker.identityprovider.list+json",
                                     schema = @Schema(implementation = BrokerIdentityProviderList.class))})
    @ProtectedApi(resource = "vrn:tnts:idps:*",
                  actions = "tnts:read")
    public CompletableFuture<Void> getAllIdentityProviders(
            @Parameter(hidden = true) final RoutingContext routingContext,
            @Parameter(hidden = true) @TenantId final String tenantId) {
        // Asks the service for this tenant's providers with both boolean flags set to true. There
        // is no executor and no exception mapping here, so every failure goes to the responder's
        // default handling.
        return identityProviderService.getIdentityProviders(tenantId, true, true)
                .thenApply(brokerIdentityProviderMapper::toBrokerIdentityProviderList)
                .thenAccept(media -> Response.<BrokerIdentityProviderList>ok()
                        .type("application/vnd.vmware.vidm.federation.broker.identityprovider.list+json")
                        .entity(media)
                        .end(routingContext))
                .exceptionally(Response.failure(routingContext)::fail);
    }
}
