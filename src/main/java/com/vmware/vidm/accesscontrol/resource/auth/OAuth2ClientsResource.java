/*
 * Serves the REST API under /acs/oauth2clients for listing a tenant's OAuth 2.0 clients, creating
 * one directly or from an app template, and retiring a client's primary secret. Each handler
 * builds one CompletableFuture chain. It maps the request into domain objects, validates them,
 * calls the injected services on the inherited executor, maps the result back to media and ends
 * the Vert.x RoutingContext with the response. The final exceptionally stage turns chosen
 * exception types into HTTP statuses. The Spring-injected mapper and service fields are shared by
 * all handlers, and the endpoints are registered only when the "authz" profile is active.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.AccessControlUriHelper;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.OAuth2SecretExpiryService;
import com.vmware.vidm.accesscontrol.RuleSetService;
import com.vmware.vidm.accesscontrol.auth.OAuth2ClientFromTemplateMedia;
import com.vmware.vidm.accesscontrol.auth.OAuth2ClientMedia;
import com.vmware.vidm.accesscontrol.auth.OAuth2ClientSummaryListMedia;
import com.vmware.vidm.accesscontrol.auth.OAuth2ClientSummaryMedia;
import com.vmware.vidm.accesscontrol.exceptions.InvalidPageInfoException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2AppTemplateNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientCreationFailedException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.ActivationTokenException;
import com.vmware.vidm.accesscontrol.mapper.OAuth2ClientMapper;
import com.vmware.vidm.accesscontrol.mapper.OAuth2ClientSummaryMapper;
import com.vmware.vidm.accesscontrol.mapper.OAuth2TemplateBasedClientRequestMapper;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.accesscontrol.validation.OAuth2ClientRuleSetsValidator;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 *
 *   -----------------------------------------------------
 *   [                    Client                         ]
 *   |                       |                           |
 *   |                       |                           |
 *   |     [generate_activation_token = false            ]
 *   |                       |                           |
 *   |              *Create Client                       |
 *   |                       |                           |
 *   |                2XX Client                         |
 *   |                body has clientSecret              |
 *   |                No Activation Token                |
 *   |                       |                           |
 *   *                       *                           *
 *
 */
@Profile("authz")
@Component
@Path("/acs/oauth2clients")
@Validated
@Tags(value = {
        @Tag(name = "oauth2Admin", description = "Endpoints for managing OAuth 2.0 clients."),
        @Tag(name = "login", description = "Login endpoints") })
@Trace(useCase = "oauth2_client")
public class OAuth2ClientsResource extends AbstractBaseResource {

    // Kept as a String because annotation attributes need compile-time constants; it feeds both
    // the @DefaultValue of generate_activation_token and its schema default, so an absent
    // parameter converts to boolean false and no activation token is requested.
    private static final String DO_NOT_GENERATE_ACTIVATION_TOKEN = "false";
    // Default page size of 50, used as both the @DefaultValue of pageSize and the documented
    // schema default, so the two cannot drift apart; a String for the same annotation-constant
    // reason.
    private static final String CLIENT_SUMMARY_DEFAULT_PAGE_SIZE = "50";

    // The fixed true value passed as the last argument of retirePrimaryClientSecret; callers of
    // the endpoint cannot change it.
    public static final boolean RETURN_STATIC_CLIENTS = true;
    // Must equal the {appProductId} placeholder in the @Path of createOAuth2ClientFromTemplate,
    // because @PathParam binds the path segment by this name.
    private static final String APP_PRODUCT_ID = "appProductId";

    // Converts OAuth2ClientMedia into the domain client for creation and turns created clients
    // back into media with the activation URL; both create endpoints use it for their responses.
    @Autowired
    OAuth2ClientMapper oAuth2ClientMapper;

    // Builds the service request for template-based creation from OAuth2ClientFromTemplateMedia;
    // the handler then stamps on the product id, tenant and token.
    @Autowired
    OAuth2TemplateBasedClientRequestMapper templateBasedClientRequestMapper;

    // Maps the elements of a client page into summary media items for the list endpoint.
    @Autowired
    OAuth2ClientSummaryMapper oAuth2ClientSummaryMapper;

    // Central client service: supplies the three paged lookups for listing, the tenant-specific
    // grant-type check, and both creation paths.
    @Autowired
    OAuth2ClientService oAuth2ClientService;

    // Not called directly here; it is handed to OAuth2ClientRuleSetsValidator so the rule set ids
    // of a new client can be checked against the tenant.
    @Autowired
    RuleSetService ruleSetService;

    // Performs the primary-secret retirement; its failures reach the exception mapping in
    // retireClientSecret.
    @Autowired
    OAuth2SecretExpiryService oAuth2SecretExpiryService;

    // Derives the activation URI from the current RoutingContext, so the link in a create response
    // reflects the request that produced it.
    @Autowired
    AccessControlUriHelper uriHelper;

    /**
     * List the OAuth 2.0 clients for the currently logged in org.
     *
     * <p>Sample Request:</p>
     * <pre>
     *    GET /acs/oauth2clients HTTP/1.1
     *    Accept: application/vnd.vmware.horizon.manager.oauth2clientsummarylist+json
     *    Host: localhost:8181
     * </pre>
     *
     * <p>Sample Response:</p>
     * <pre>
     *    HTTP/1.1 200 OK
     *    Content-Type: application/vnd.vmware.horizon.manager.oauth2clientsummarylist+json
     *    Transfer-Encoding: chunked
     *    {
     *       "totalCount": 10,
     *       "rel": "next",
     *       "href": "/acs/oauth2clients",
     *       "items": [
     *          {
     *             "clientId": "oauth2client-1",
     *             "displayName": "OAuth2Client 1",
     *             "description": "The first OAuth2Client.",
     *             "_links": {
     *                "edit": {
     *                   "rel": "edit",
     *                   "href": "/acs/oauth2clients/oauth2client-1"
     *                },
     *                "self": {
     *                   "rel": "self",
     *                   "href": "/acs/oauth2clients/oauth2client-1"
     *                }
     *             }
     *          },
     *          {
     *             "clientId": "oauth2client-2",
     *             "displayName": "OAuth2Client 2",
     *             "description": "The second OAuth2Client.",
     *             "_links": {
     *                "edit": {
     *                   "rel": "edit",
     *                   "href": "/acs/oauth2clients/oauth2client-2"
     *                },
     *                "self": {
     *                   "rel": "self",
     *                   "href": "/acs/oauth2clients/oauth2client-2"
     *                }
     *             }
     *          }
     *       ]
     *    }
     * </pre>
     */
    @GET
    @Produces("application/vnd.vmware.horizon.manager.oauth2clientsummarylist+json")
    @Operation(
            description = "List existing OAuth 2.0 clients registered with Identity Broker. Returns a summary for each client.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "OAuth2 Clients returned successfully.",
                    content = @Content(mediaType = "application/vnd.vmware.horizon.manager.oauth2clientsummarylist+json",
                            schema = @Schema(implementation = OAuth2ClientSummaryListMedia.class))),
            @ApiResponse(responseCode = "403",
                    description = "Forbidden to get OAuth2 Clients") })
    @ProtectedApi(
            resource = "vrn:tnts:*",
            actions = "tnts:read")
    public CompletableFuture<Void> getOAuth2ClientSummaryList(
            @Parameter(hidden = true)
            final RoutingContext routingContext,

            @Parameter(hidden = true) @TenantId
            final String tenantId,

            @Parameter(description = "The index of the page. Pages start with index 1.",
                    example = "1",
                    schema = @Schema(defaultValue = "1"))
            @QueryParam("startIndex") @DefaultValue("1") Integer startIndex,

            @Parameter(description = "Number of results per page.",
                    example = CLIENT_SUMMARY_DEFAULT_PAGE_SIZE,
                    schema = @Schema(defaultValue = CLIENT_SUMMARY_DEFAULT_PAGE_SIZE))
            @QueryParam("pageSize") @DefaultValue(CLIENT_SUMMARY_DEFAULT_PAGE_SIZE) Integer pageSize,

            @Parameter(description = "The user deviceId on which to filter out the OAuth2Clients")
            @QueryParam("userDeviceId") String userDeviceId,

            @Parameter(description = "When set to true, Filters out internal clients in the tenant")
            @QueryParam("filterInternal") boolean filterInternal,

            @QueryParam("fingerprintNetworkRange") UUID fingerprintNetworkRange) {

        // PageInfo is built on the executor from startIndex (default 1) and pageSize (default 50);
        // an InvalidPageInfoException raised anywhere in the chain is mapped to 400 Bad Request in
        // the exceptionally stage.
        return CompletableFuture.supplyAsync(() ->
                new PageInfo().withStart(startIndex).withSize(pageSize), executor)
                .thenComposeAsync(pageInfo -> {
                    /*
                     * If the "userDeviceId" is part of query parameters,
                     * then return only the clients matching that deviceId
                     */
                    if (StringUtils.isNotBlank(userDeviceId)) {
                        // The device filter takes precedence: if userDeviceId is non-blank,
                        // fingerprintNetworkRange and filterInternal are ignored. A value of only
                        // spaces counts as blank and falls through to the other branches.
                        return oAuth2ClientService.getOAuth2ClientsByUserDeviceId(tenantId, userDeviceId,
                                                                                  Optional.of(pageInfo));

                    /*
                     * Otherwise filter by fingerprint network range if given, else return all clients of the org
                     */
                    } else if (fingerprintNetworkRange != null) {
                        // Reached only when userDeviceId is blank or absent. Example:
                        // ?userDeviceId=&fingerprintNetworkRange=<uuid> takes this branch, while
                        // adding a real device id would take the first one. Unlike the other two
                        // lookups, this one takes the PageInfo directly instead of wrapped in an
                        // Optional.
                        return oAuth2ClientService
                                .getOAuth2ClientsByFingerprintNetworkRange(tenantId,
                                                                           fingerprintNetworkRange, pageInfo);
                    } else {
                        // Fallback when neither filter is given. Only filterInternal comes from
                        // the caller, and it is false when the query parameter is absent because
                        // it is a primitive boolean; the true and null arguments are fixed by this
                        // endpoint.
                        return oAuth2ClientService
                                .getOAuth2ClientsForOrg(tenantId, true, filterInternal,
                                                        null, Optional.of(pageInfo));
                    }
                }, executor)

                .thenApply(oAuth2ClientPage -> {
                    // Whichever of the three lookups ran, the result is a page object; only its
                    // current elements become summary items.
                    List<OAuth2ClientSummaryMedia> mediaList =
                            oAuth2ClientSummaryMapper.toMedia(oAuth2ClientPage.getElements());

                    // The paging fields are copied from the service's page rather than from the
                    // request, so totalCount, totalPages, pageNumber and pageSize reflect what the
                    // lookup actually returned; the long element count is narrowed to int here.
                    return new OAuth2ClientSummaryListMedia()
                            .withTotalCount((int) oAuth2ClientPage.getTotalElements())
                            .withTotalPages(oAuth2ClientPage.getTotalPages())
                            .withPageNumber(oAuth2ClientPage.getPageNumber())
                            .withPageSize(oAuth2ClientPage.getPageSize())
                            .buildUris("/acs/oauth2clients")
                            .withItems(mediaList);
                })
                .thenAccept(media -> com.vmware.vidm.common.vertx.Response.ok()
                        .type("application/vnd.vmware.horizon.manager.oauth2clientsummarylist+json")
                        .entity(media)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response
                        .failure(routingContext)
                        .withMapping(InvalidPageInfoException.class, Response.Status.BAD_REQUEST)
                        ::fail);
    }


    /**
     * Allows an administrator to create an OAuth 2.0 client.
     *
     * <p>Sample Request:</p>
     * <pre>
     *    POST /acs/oauth2clients HTTP/1.1
     *    Content-Type: application/vnd.vmware.horizon.manager.oauth2client+json
     *    Accept: text/plain, application/vnd.vmware.horizon.manager.oauth2client+json
     *    Host: localhost
     *    Content-Length: 1000
     *    {
     *       "clientId" : "oauth2client-1",
     *       "clientSecret" : "secretly",
     *       "displayName" : "OAuth2Client 1",
     *       "description" : "The first OAuth2Client.",
     *       "grantType" : "password",
     *       "redirectUri" : "http://www.example.com/redirect-success",
     *       "tokenTTL" : 3600,
     *       "refreshTokenTTL" : 7200,
     *       "scope" : [ "openid" ],
     *       "system" : false,
     *       "ruleSets" : [ "e9972fd3-4e42-4f27-89ab-0f3c7e7f28c4" ]
     *    }

     * </pre>
     *
     * <p>Sample Response: (generate_activation_token=false)</p>
     * <pre>
     *    HTTP/1.1 201 Created
     *    Location: /acs/oauth2clients/oauth2client-1
     *    Content-Type: application/vnd.vmware.horizon.manager.oauth2client+json
     *    Content-Length: 400
     *    {
     *       "clientId" : "oauth2client-1",
     *       "clientSecret" : "secretly",
     *       "displayName" : "OAuth2Client 1",
     *       "description" : "The first OAuth2Client.",
     *       "grantType" : "password",
     *       "redirectUri" : "http://www.example.com/redirect-success",
     *       "tokenTTL" : 3600,
     *       "refreshTokenTTL" : 7200,
     *       "scope" : [ "openid" ],
     *       "system" : false,
     *       "ruleSets" : [ "e9972fd3-4e42-4f27-89ab-0f3c7e7f28c4" ]

     *       "_links": {
     *           "edit": {
     *               "rel": "edit",
     *               "href": "/acs/oauth2clients/oauth2client-1"
     *           },
     *           "self": {
     *               "rel": "self",
     *               "href": "/acs/oauth2clients/oauth2client-1"
     *           }
     *       }

     *    }
     * </pre>
     *
     * <p>Sample Response: (generate_activation_token=true)</p>
     * <pre>
     *    HTTP/1.1 201 Created
     *    Location: /acs/oauth2clients/oauth2client-1
     *    Content-Type: application/vnd.vmware.horizon.manager.oauth2client+json
     *    {
     *       "clientId" : "oauth2client-1",
     *       "displayName" : "OAuth2Client 1",
     *       "description" : "The first OAuth2Client.",
     *       "grantType" : "password",
     *       "redirectUri" : "http://www.example.com/redirect-success",
     *       "tokenTTL" : 3600,
     *       "refreshTokenTTL" : 7200,
     *       "scope" : [ "openid" ],
     *       "system" : false,
     *       "ruleSets" : [ "e9972fd3-4e42-4f27-89ab-0f3c7e7f28c4" ]
     *       "activationToken" : "aAbBcCdDeEfFgGhHiJjKl",
     *       "_links": {
     *           "delete": {
     *              "rel": "delete",
     *              "href": "/acs/oauth2clients/oauth2client-1"
     *           },
     *           "edit": {
     *              "rel": "edit",
     *              "href": "/acs/oauth2clients/oauth2client-1"
     *           },
     *           "self": {
     *              "rel": "self",
     *              "href": "/acs/oauth2clients/oauth2client-1"
     *           },
     *           "getActivationToken": {
     *              "rel": "getActivationToken",
     *              "href": "/oauth2clients/oauth2client-1/activationToken"
     *           }
     *       }
     *    }
     * </pre>
     */
    @POST
    @Produces("application/vnd.vmware.horizon.manager.oauth2client+json")
    @Consumes("application/vnd.vmware.horizon.manager.oauth2client+json")
    @RequestBody(content = @Content(
            mediaType = "application/vnd.vmware.horizon.manager.oauth2client+json",
            schema = @Schema(implementation = OAuth2ClientMedia.class)))
    @Operation(
            description = "Create a new OAuth 2.0 client. An OAuth2 Client can be a Service Client ('client credentials' OAuth2 grant type), or a User Client('authorization_code' or 'password' OAuth2 grant types). This definition will enable a service or its users to authenticate to Identity Broker using the OAuth2 protocol.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "OAuth2 Clients created successfully.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.horizon.manager.oauth2client+json",
                            schema = @Schema(implementation = OAuth2ClientMedia.class))),
            @ApiResponse(responseCode = "403",
                    description = "Forbidden to create OAuth2 Client"),
            @ApiResponse(responseCode = "409",
                    description = "OAuth2 Client with ClientId already exists"),
            @ApiResponse(responseCode = "400",
                    description = "Invalid provided OAuth2 client information for public/confidential clients.Could be non-permitted characters in client id, invalid scope string, redirect uri missing or not in a URL format in an authorization_code grant client, invalid grant type etc. PKCE conditions missing.") })
    @ProtectedApi(
            providerId = "acs:OAuth2ClientResource",
            provideRequestBody = true)
    public CompletableFuture<Void> createOAuth2Client(
            @Parameter(hidden = true)
            final RoutingContext routingContext,

            @Parameter(hidden = true) @TenantId
            final String tenantId,

            @Parameter(description = "OAuth2 Client Information")
            @Valid OAuth2ClientMedia oAuth2ClientMedia,

            @Parameter(description = "Indicates if an Activation Token needs to be returned for the created client.When this value is set to 'true', A client secret is not generated at the time of creation. If client secret is not provided, one will be generated and returned. If activation token is requested, client secret would be generated and returned during activation",
                    example = "false",
                    schema = @Schema(type = "boolean", defaultValue = DO_NOT_GENERATE_ACTIVATION_TOKEN,
                            allowableValues = { "true", "false" }))
            @QueryParam("generate_activation_token") @DefaultValue(DO_NOT_GENERATE_ACTIVATION_TOKEN)
            boolean generateActivationToken) {

        // Mapping runs on the executor, and the tenant is taken from the @TenantId context value,
        // not from the request body, so a client is always created in the caller's tenant.
        return CompletableFuture.supplyAsync(() ->
                oAuth2ClientMapper
                        .fromMedia(oAuth2ClientMedia)
                        .withTenantId(tenantId), executor)
                .thenApply(oAuth2Client -> {
                    // These checks run in order and synchronously; the first one that throws skips
                    // the rule-set validation and the creation, and its exception goes straight to
                    // the exceptionally stage, where OAuth2ClientInvalidException becomes 400.
                    OAuth2Util.disallowSpecialScopes(oAuth2Client.getScopes());
                    // Checks the requested scopes together with the rule set ids, so a combination
                    // that is not allowed is rejected before any rule set is looked up.
                    OAuth2Util.disAllowNonAdminScopeWithRulesets(oAuth2Client.getScopes(),
                                                                 oAuth2Client.getRuleSetIds());
                    // Cross-checks the public-client flag, PKCE enforcement, grant types and
                    // scopes as one set, matching the 400 case for missing PKCE conditions
                    // documented on this endpoint.
                    OAuth2Util.validatePublicClientAndPkceEnforcement(oAuth2Client.isPublicClient(),
                                                                      oAuth2Client.isPkceEnforced(),
                                                                      oAuth2Client.getGrantTypes(),
                                                                      oAuth2Client.getScopes());
                    // This is the last synchronous check and needs the tenant. After it passes,
                    // the rule-set validator runs asynchronously, and the client it yields is what
                    // createOAuth2Client receives, together with the generate_activation_token
                    // flag.
                    oAuth2ClientService.validateGrantTypes(oAuth2Client, tenantId);
                    return oAuth2Client;
                })
                .thenComposeAsync(oAuth2Client ->
                                          new OAuth2ClientRuleSetsValidator(executor, oAuth2Client,
                                                                            oAuth2Client.getTenantId(), ruleSetService)
                                                  .validateAndThrow(), executor)
                .thenComposeAsync(oAuth2Client ->
                        oAuth2ClientService.createOAuth2Client(oAuth2Client, generateActivationToken), executor)
                .thenApply(createdClient -> {
                    // The activation URI is built only after creation succeeds. According to the
                    // endpoint documentation, with generate_activation_token=true the response
                    // carries an activationToken and a getActivationToken link, and it has no
                    // clientSecret.
                    String activationUrl = uriHelper.getOauth2ClientActivationUri(routingContext);
                    // The media is sent with 201 Created. A duplicate clientId arrives as
                    // OAuth2ClientAlreadyExistsException and becomes 409, activation token
                    // failures become 500, and invalid clients, rule sets or failed creation
                    // become 400.
                    return oAuth2ClientMapper.toMediaWithActivationToken(createdClient, activationUrl);
                })
                .thenAccept(oAuth2ClientMediaCreated -> com.vmware.vidm.common.vertx.Response.create()
                        .status(Response.Status.CREATED)
                        .type("application/vnd.vmware.horizon.manager.oauth2client+json")
                        .entity(oAuth2ClientMediaCreated)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response
                        .failure(routingContext)
                        .withMapping(OAuth2ClientInvalidException.class, Response.Status.BAD_REQUEST)
                        .withMapping(OAuth2ClientAlreadyExistsException.class, Response.Status.CONFLICT)
                        .withMapping(ActivationTokenException.class, Response.Status.INTERNAL_SERVER_ERROR)
                        .withMapping(RuleSetInvalidException.class, Response.Status.BAD_REQUEST)
                        .withMapping(OAuth2ClientCreationFailedException.class, Response.Status.BAD_REQUEST)
                        ::fail);
    }

    /**
     * Create the OAuth2Client from an existing OAuth2AppTemplate
     */
    @POST
    @Path("/template/{appProductId}")
    @ServiceToken
    @Produces("application/vnd.vmware.horizon.manager.oauth2client+json")
    @Consumes("application/vnd.vmware.horizon.manager.oauth2clientFromTemplate+json")
    @Operation(
            summary = "Create a new OAuth 2.0 client from an existing OAuth2AppTemplate")
    @RequestBody(required = true,
            content = @Content(
                    mediaType = "application/vnd.vmware.horizon.manager.oauth2clientFromTemplate+json",
                    schema = @Schema(implementation = OAuth2ClientFromTemplateMedia.class)))
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                    description = "OAuth2 Clients created successfully.",
                    content = @Content(
                            mediaType = "application/vnd.vmware.horizon.manager.oauth2client+json",
                            schema = @Schema(implementation = OAuth2ClientMedia.class))),
            @ApiResponse(responseCode = "403",
                    description = "Forbidden to create OAuth2 Client"),
            @ApiResponse(responseCode = "400",
                    description = "Invalid provided OAuth2 client information. Could be non-permitted characters in client id, invalid scope string, redirect uri missing or not in a URL format in an authorization_code grant client, invalid grant type etc.") })
    @ProtectedApi(
            resource = "vrn:tnts:*",
            actions = "tnts:manage")
    public CompletableFuture<Void> createOAuth2ClientFromTemplate(
            @Parameter(hidden = true) final RoutingContext routingContext,

            @TenantId
            final String tenantId,

            @Parameter(description = "OAuth2 Client Information",
                    required = true)
            OAuth2ClientFromTemplateMedia oAuth2ClientFromTemplateMedia,

            @PathParam(APP_PRODUCT_ID)
            @Parameter(description = "App product Id of the client application",
                    required = true)
            String appProductId) {

        // The caller's access token is read first through the inherited helper. If there is none,
        // the Optional is empty and the request carries a null token. The product id from the path
        // and the tenant from context are set after mapping, so they take precedence over the
        // template media.
        return getAccessTokenFromRequest(routingContext)
                .thenApplyAsync(authToken ->
                        templateBasedClientRequestMapper
                                .fromMedia(oAuth2ClientFromTemplateMedia)
                                .withAppProductId(appProductId)
                                .withTenantId(tenantId)
                                .withToken(authToken.orElse(null)), executor)
                .thenApply(request -> {
                    // The template path checks scopes with these three disallow rules instead of
                    // the checks used by direct creation. It has no rule-set or grant-type
                    // validation, so any further checks are left to
                    // createOAuth2ClientFromTemplate.
                    OAuth2Util.disallowSystemScope(request.getScope());
                    // Runs only after the system-scope check passes; each check throws on failure
                    // and stops the chain before the service call.
                    OAuth2Util.disallowCrossTenantScope(request.getScope());
                    // After all three scope checks pass, the unchanged request is passed on to the
                    // service.
                    OAuth2Util.disallowOperatorScope(request.getScope());
                    return request;
                })
                .thenComposeAsync(request ->
                        oAuth2ClientService.createOAuth2ClientFromTemplate(request), executor)
                .thenApply(createdClient -> {
                    // Same response mapping as direct creation, sent as 201 Created. A missing
                    // template (OAuth2AppTemplateNotFoundException) is reported as 400, not 404,
                    // and there is no 409 mapping on this path.
                    String activationUrl = uriHelper.getOauth2ClientActivationUri(routingContext);
                    return oAuth2ClientMapper.toMediaWithActivationToken(createdClient, activationUrl);
                })
                .thenAccept(oAuth2ClientMediaCreated -> com.vmware.vidm.common.vertx.Response.create()
                        .status(Response.Status.CREATED)
                        .type("application/vnd.vmware.horizon.manager.oauth2client+json")
                        .entity(oAuth2ClientMediaCreated)
                        .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(OAuth2AppTemplateNotFoundException.class, Response.Status.BAD_REQUEST)
                        .withMapping(OAuth2ClientInvalidException.class, Response.Status.BAD_REQUEST)
                        .withMapping(ActivationTokenException.class, Response.Status.INTERNAL_SERVER_ERROR)
                        .withMapping(OAuth2ClientCreationFailedException.class, Response.Status.BAD_REQUEST)
                        ::fail);
    }


    /**
     * Retires the primary client secret by copying the secondary secret to the primary secret field
     */
    @POST
    @Path("/retirePrimarySecret")
    @Operation(summary = "Retires the primary client secret by copying the secondary secret to the primary secret field for an OAuth2Client")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OAuth2 Client primary secret was retired successfully.",
                    content = @Content(schema = @Schema(implementation = com.vmware.vidm.common.vertx.Response.class))),
            @ApiResponse(responseCode = "400", description = "If the seconday secret field is blank"),
            @ApiResponse(responseCode = "404", description = "If OAuth2Client is not found")
    })
    @ProtectedApi(
            resource = "vrn:tnts:*",
            actions = "tnts:manage")
    public CompletableFuture<Void> retireClientSecret(
            @Parameter(hidden = true)
            final RoutingContext routingContext,

            @Parameter(hidden = true) @TenantId
            final String tenantId,

            @QueryParam("id")
            @Parameter(description = "OAuth 2.0 Client identifier",
                    example = "\"my-auth-grant-client1\"",
                    required = true)
            final String clientId) {

        // The client id comes from the "id" query parameter and is not checked here, so an omitted
        // id reaches the service as null. Success ends the request with 200 and no body. An
        // unknown client maps to 404, and OAuth2ClientInvalidException, which the documentation
        // ties to a blank secondary secret, maps to 400.
        return oAuth2SecretExpiryService.retirePrimaryClientSecret(tenantId, clientId,
                                                                   RETURN_STATIC_CLIENTS)
                .thenAccept(ignored -> com.vmware.vidm.common.vertx.Response.ok().end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response
                        .failure(routingContext)
                        .withMapping(OAuth2ClientNotFoundException.class, Response.Status.NOT_FOUND)
                        .withMapping(OAuth2ClientInvalidException.class, Response.Status.BAD_REQUEST)
                        ::fail);
    }
}
