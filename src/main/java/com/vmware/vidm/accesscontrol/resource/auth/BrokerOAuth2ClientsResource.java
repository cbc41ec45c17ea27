/*
 * Serves three HTTP endpoints for OAuth 2.0 clients under /acs/broker/oauth2-clients: create one
 * client, list client summaries a page at a time, and search client-role assignments. Each handler
 * returns a CompletableFuture<Void> and writes its own reply to the RoutingContext, so the future
 * carries no value. A failure in any stage skips the later stages and reaches exceptionally, where
 * Response.failure turns the listed exception types into status codes and ::fail sends the reply.
 * The search endpoint also accepts a null body, and then sends null filters, a null sortBy and
 * "asc" to the service. The class holds only injected collaborators and constants and keeps no
 * state between requests.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.SkipReadOnlyMigration;
import com.vmware.vidm.accesscontrol.TenantManagementService;
import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientList;
import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientMedia;
import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientRolesList;
import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientRolesMedia;
import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientSummaryMedia;
import com.vmware.vidm.accesscontrol.exceptions.InvalidPageInfoException;
import com.vmware.vidm.accesscontrol.exceptions.InvalidSearchFilterException;
import com.vmware.vidm.accesscontrol.exceptions.InvalidSearchSortByException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientAccessTokenTTLExceedPolicyLimitException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientCreationFailedException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.TenantNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidTokenException;
import com.vmware.vidm.accesscontrol.mapper.FilterGroupMapper;
import com.vmware.vidm.accesscontrol.mapper.OAuth2ClientMapper;
import com.vmware.vidm.accesscontrol.mapper.OAuth2ClientRolesMapper;
import com.vmware.vidm.accesscontrol.mapper.OAuth2ClientSummaryMapper;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.role.RoleSearchMedia;
import com.vmware.vidm.accesscontrol.util.BrokerSecuritySchemes;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.accesscontrol.enforcement.annotation.ProtectedApi;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.validations.AllowedCharConstraint;
import com.vmware.vidm.common.vertx.annotations.TenantId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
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
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * The bean is registered only when the Spring "authz" profile is active. With any other profile
 * these routes do not exist.
 */
@Profile("authz")
@Component
@Trace(useCase = "oauth2_client")
@Path("/acs/broker/oauth2-clients")
@Tags({
    // Each endpoint in the class appears under both OpenAPI tags, administration and
    // oauth2Clients.
    @Tag(name = "administration", description = "Identity Broker API management endpoints"),
    @Tag(name = "oauth2Clients", description = "Endpoints for managing OAuth 2.0 clients")
 })
@Validated
public class BrokerOAuth2ClientsResource extends AbstractBaseResource implements BrokerSecuritySchemes {
    // Used only by the debug line in createNewOAuth2Client.
    private static final Logger log = LoggerFactory.getLogger(BrokerOAuth2ClientsResource.class);
    // Named constants for the positional boolean arguments of getOAuth2ClientsForOrg. Changing
    // either value changes which clients the list endpoint returns for every tenant.
    private static final boolean RETURN_STATIC_CLIENTS = true;
    // Both flags are true, and they go as the second and third arguments, in that order, to
    // getOAuth2ClientsForOrg.
    private static final boolean FILTER_OUT_INTERNAL_CLIENTS = true;
    // Sort order sent to searchClientsByRoles when the request body or its sortOrder is null.
    private static final String ASC = "asc";

    // Converts in both directions during create. Request media becomes a domain client, then the
    // created client becomes response media. Both conversions must keep the same fields, or the
    // 201 body will not match what was stored.
    @Autowired
    private OAuth2ClientMapper oAuth2ClientMapper;
    // Used only by the list endpoint, which maps just the elements of the current page.
    @Autowired
    private OAuth2ClientSummaryMapper oAuth2ClientSummaryMapper;

    // Used only by the search endpoint, which maps assignment elements into
    // BrokerOAuth2ClientRolesMedia.
    @Autowired
    private OAuth2ClientRolesMapper oAuth2ClientRolesMapper;
    // Handles every service call in this class: grant-type validation, client creation, the paged
    // tenant listing and the role search. The list and search calls run on the executor through
    // thenComposeAsync, and so does creation.
    @Autowired
    private OAuth2ClientService oAuth2ClientService;
    // The root tenant id is read through get() on each create request, so this class never caches
    // it.
    @Autowired
    @Qualifier("gateway-mesh-root-tenant-provider")
    private Supplier<String> rootTenantIdSupplier;

    // Called only when the search body and its filters are both non-null, so a request with no
    // filters never reaches this mapper.
    @Autowired
    private FilterGroupMapper filterGroupMapper;
    // Only searchClientsByRoles calls ensureTenantExists through this service. The create and list
    // endpoints send the tenant id to other services without checking it here first.
    @Autowired
    private TenantManagementService tenantManagementService;

    // Runs in a fixed order: read the token, apply the VCF tenant rule, check the requested scopes
    // against the token's scope, map to a domain client stamped with the path tenant, run local
    // validations and the tenant grant-type check, and only then create the client on the
    // executor. After that it maps the result back and replies 201 with the same media type it
    // consumes. Unlike the list endpoint, @ProtectedApi here names a provider id instead of a
    // fixed resource and action.
    @POST
    @SkipReadOnlyMigration
    @Produces("application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.with.rule.sets+json")
    @Consumes("application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.with.rule.sets+json")
    @RequestBody(
        content = @Content(
            mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.with.rule.sets+json",
            schema = @Schema(implementation = BrokerOAuth2ClientMedia.class)
        ))
    @Operation(summary = "Create a new OAuth 2.0 client",
        description = "This endpoint is responsible for creating a new OAuth 2.0 client with pre-defined rule sets.",
        security = @SecurityRequirement(name = "admin")
    )
    @ApiResponses(value = {
        @ApiResponse(responseCode = "201", description = "The OAuth 2.0 client was created successfully.",
            content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.with.rule.sets+json",
                schema = @Schema(implementation = BrokerOAuth2ClientMedia.class))
            ),
        @ApiResponse(responseCode = "400", description =
            "Invalid provided OAuth 2.0 client information. Could be non-permitted characters in client id, " +
            "invalid scope string, redirect uri missing or not in a URL format in an authorization_code grant " +
            "client, invalid grant type, etc."
        ),
        @ApiResponse(responseCode = "409", description = "An OAuth 2.0 client with the same ID already exists.")
    })
    @ProtectedApi(providerId = "acs:BrokerOAuth2ClientResource", provideRequestBody = true)
    public CompletableFuture<Void> createNewOAuth2Client(final @Parameter(hidden = true) RoutingContext routingContext,
                                                         final @Parameter(hidden = true) @TenantId String tenantId,
                                                         @Parameter(description = "OAuth 2.0 client information with " +
                                                             "rule set names list") @Valid
                                                         BrokerOAuth2ClientMedia brokerOAuth2ClientMedia) {
        // A request without an access token fails here, before any tenant or body check.
        // InvalidTokenException has no mapping below, so its status comes from the default
        // handling of Response.failure.
        return getAccessTokenFromRequest(routingContext)
            .thenApply(authTokenOptional -> authTokenOptional
                .orElseThrow(InvalidTokenException::tokenInValid)
            )
            .thenApply((AuthToken authToken) -> {
                // Boolean.TRUE.equals treats a null isVcfApp as false, so only an explicit true
                // triggers the check. The tenant comparison ignores case. A VCF app client may be
                // created only in the root tenant; any other tenant gets
                // OAuth2ClientInvalidException, which is mapped to 400.
                if (Boolean.TRUE.equals(brokerOAuth2ClientMedia.isVcfApp())
                    && !StringUtils.equalsIgnoreCase(tenantId, rootTenantIdSupplier.get())) {
                    // This throw ends the chain at this stage. Scope validation, mapping and
                    // creation never run, so nothing is stored for a rejected VCF app request.
                    throw new OAuth2ClientInvalidException().forInvalidTenantForInternalClient(tenantId);
                }
                // Passes the token on unchanged so that the next stage can read its scope. The
                // tenant rule above only gates the chain and does not change the token.
                return authToken;
            })
            .thenApply((AuthToken authToken) -> OAuth2Util.validateScopesFromAccessTokenAndSetFieldForInternalClient(
                brokerOAuth2ClientMedia, authToken.getScope()))
            .thenApply(clientMedia -> oAuth2ClientMapper.fromBrokerOauth2ClientMedia(clientMedia).withTenantId(
                tenantId))
            .thenApply(oAuth2Client -> {
                // These checks throw synchronously inside the stage. Any failure skips creation
                // and reaches exceptionally. The grant-type check needs the tenant, so it goes
                // through the service rather than OAuth2Util.
                OAuth2Util.validateClientType(oAuth2Client);
                // Checks the mapped client itself rather than the request media. It runs after
                // validateClientType, so a client that fails both checks reports the client-type
                // failure first.
                OAuth2Util.validateAdminScope(oAuth2Client);
                // Receives only the scope collection, so it judges the scopes without regard to
                // grant types or client type.
                OAuth2Util.disallowSpecialScopes(oAuth2Client.getScopes());
                // Receives the public-client flag, the PKCE flag, the grant types and the scopes
                // as separate values. Changes to any of these client fields must reach this call,
                // or the combined rule is checked against stale values.
                OAuth2Util.validatePublicClientAndPkceEnforcement(
                    oAuth2Client.isPublicClient(),
                    oAuth2Client.isPkceEnforced(),
                    oAuth2Client.getGrantTypes(),
                    oAuth2Client.getScopes()
                );

                // Runs in the same synchronous stage as the checks above, before the async stage,
                // so a grant type the tenant does not allow stops the request before
                // createOAuth2Client is called.
                oAuth2ClientService.validateGrantTypes(oAuth2Client, tenantId);
                // Returns the same client object that was validated. Nothing is copied between
                // validation and creation, so the creation stage receives exactly what passed the
                // checks.
                return oAuth2Client;
            })
            .thenComposeAsync(client -> {
                // Logged before the service call, so the line appears even when creation later
                // fails with a conflict or invalid rule set. It shows the client id, the tenant
                // and the rule set ids.
                log.debug("Trying to create OAuth 2.0 client with client_id:{} for tenant:{} with rule set ids: {}",
                    client.getClientId(), client.getTenantId(), client.getRuleSetIds());
                // With thenComposeAsync, this lambda runs on the executor and the chain waits for
                // the service's own future. Its result, or its failure such as
                // OAuth2ClientAlreadyExistsException, becomes the result of this stage.
                return oAuth2ClientService.createOAuth2Client(client, false);
            }, executor)
            .thenApply(createdClient -> oAuth2ClientMapper.toBrokerOauth2ClientMedia(createdClient))
            .thenAccept(brokerOauth2ClientMediaWithRuleSets ->
                com.vmware.vidm.common.vertx.Response.create()
                    .status(Response.Status.CREATED)
                    .type("application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.with.rule.sets+json")
                    .entity(brokerOauth2ClientMediaWithRuleSets)
                    .end(routingContext))
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(OAuth2ClientInvalidException.class, Response.Status.BAD_REQUEST)
                .withMapping(OAuth2ClientAlreadyExistsException.class, Response.Status.CONFLICT)
                .withMapping(OAuth2ClientCreationFailedException.class, Response.Status.BAD_REQUEST)
                .withMapping(OAuth2ClientAccessTokenTTLExceedPolicyLimitException.class, Response.Status.BAD_REQUEST)
                .withMapping(RuleSetInvalidException.class, Response.Status.BAD_REQUEST)
                ::fail);
    }

    // Read access is checked against every tenant resource ("vrn:tnts:*"), not only the caller's
    // tenant.
    @GET
    @Produces("application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.list+json")
    @Operation(summary = "List existing OAuth 2.0 clients",
        description = "This endpoint is to list existing OAuth 2.0 clients. Returns a summary for each client.",
        security = @SecurityRequirement(name = "admin")
    )
    @ApiResponses(value = {
        @ApiResponse(
            responseCode = "200",
            description = "OAuth2 Clients returned successfully.",
            content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.list+json", schema = @Schema(implementation = BrokerOAuth2ClientList.class))
        ),
        @ApiResponse(responseCode = "400", description = "Invalid starting index or page size."),
    })
    @ProtectedApi(resource = "vrn:tnts:*", actions = "tnts:read")
    public CompletableFuture<Void> getAllOAuth2ClientSummaries(final @Parameter(hidden = true)
                                                               RoutingContext routingContext,
                                                               final @Parameter(hidden = true) @TenantId
                                                               String tenantId,
                                                               @Parameter(description =
                                                                   "The index of the page. Pages start with index 1.",
                                                                   example = "1", schema = @Schema(defaultValue = "1"))
                                                               @QueryParam("start_index")
                                                               @DefaultValue("1") Integer startIndex,
                                                               @Parameter(description =
                                                                   "Number of results per page.",
                                                                   example = "50", schema = @Schema(defaultValue = "20"))
                                                               @QueryParam("page_size")
                                                               @DefaultValue("20") Integer pageSize,
                                                               @Parameter(
                                                                   description = "The string to be searched within the" +
                                                                       " OAuth client' displayName or clientId",
                                                                   example = "myApp")
                                                               @QueryParam(
                                                                   "searchTerm")
                                                                    @AllowedCharConstraint(max = 100,
                                                            allowedCharPattern = "a-zA-Z0-9-_.@ ",
                                                            message = "oauth2.client.invalid.search.term") String searchTerm) {

        // PageInfo is built inside supplyAsync, so any exception from withStart or withSize
        // completes the future exceptionally. The exceptionally mapping below can then answer 400
        // instead of the exception escaping the method. Missing query parameters default to start
        // 1 and size 20.
        return CompletableFuture.supplyAsync(() -> new PageInfo().withStart(startIndex).withSize(pageSize), executor
        )
            .thenComposeAsync(pageInfo -> oAuth2ClientService.getOAuth2ClientsForOrg(
                tenantId,
                RETURN_STATIC_CLIENTS,
                FILTER_OUT_INTERNAL_CLIENTS,
                searchTerm,
                Optional.of(pageInfo)
            ), executor)
            .thenApply(oAuth2ClientPage -> {
                // Only the current page's elements are mapped. The totals come from the page
                // object. For example, 45 clients with page_size 20 give totalCount 45 and 3 total
                // pages.
                List<BrokerOAuth2ClientSummaryMedia> mediaList = oAuth2ClientSummaryMapper
                    .oAuth2ClientToBrokerSummaryList(oAuth2ClientPage.getElements());
                // The page number, page size and totals all come from the returned page object and
                // not from the request parameters. buildUris gets the list path as its base, and
                // withItems then attaches only the mapped elements of this page. For example,
                // start_index 2 and page_size 20 over 45 clients give items 21 to 40, totalCount
                // 45 and 3 total pages, with page fields as set by the service.
                return new BrokerOAuth2ClientList()
                    .withTotalCount((int) oAuth2ClientPage.getTotalElements())
                    .withTotalPages(oAuth2ClientPage.getTotalPages())
                    .withPageNumber(oAuth2ClientPage.getPageNumber())
                    .withPageSize(oAuth2ClientPage.getPageSize())
                    .buildUris("/acs/broker/oauth2-clients")
                    .withItems(mediaList);
            })
            .thenAccept(media -> com.vmware.vidm.common.vertx.Response.ok()
                .type("application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.list+json")
                .entity(media)
                .end(routingContext)
            )
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(InvalidPageInfoException.class, Response.Status.BAD_REQUEST)
                ::fail);
    }

    // Access is limited by role (system or admin) through @RolesAllowed, not by @ProtectedApi like
    // the other two endpoints.
    @POST
    @Path("/search")
    @Consumes("application/vnd.vmware.horizon.manager.accesscontrol.roles.search+json")
    @Produces("application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.list+json")
    @Operation(summary = "Search OAuth2 clients by roles",
        description = "Searches OAuth2 clients based on the assigned roles."
            + "Note: If no filters are provided, all client-role assignments in the tenant "
            + "will be returned."
    )
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "OAuth2 clients successfully found based on roles",
            content = @Content(mediaType = "application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.list+json",
                schema = @Schema(implementation = BrokerOAuth2ClientRolesList.class))),
        @ApiResponse(responseCode = "400", description = "Request contains invalid information"),
        @ApiResponse(responseCode = "404", description = "The role or tenant was not found.")
    }
    )
    @RolesAllowed({"system", "admin"})
    public CompletableFuture<Void> searchClientsByRoles(
        final @Parameter(hidden = true) RoutingContext routingContext,
        final @Parameter(hidden = true) @TenantId String tenantId,
        @Parameter(description = "The index of the page. Pages start with index 1.", example = "1",
        schema = @Schema(defaultValue = "1")) @QueryParam("start_index") @DefaultValue("1")
        Integer startIndex,
        @Parameter(description = "Number of results per page.", example = "50",
            schema = @Schema(defaultValue = "20")) @QueryParam("page_size") @DefaultValue("20")
        Integer pageSize,
        @Parameter(description = "Roles assigned to the OAuth2 clients for filtering. "
            + "Allowed values for filtering are client_type, client_uuid, "
            + "description, display_name, roles and role_name. Sorting by can be done by any of the "
            + "following: client_uuid, client_id, display_name, description, and client_type.") @Valid
        RoleSearchMedia roleSearchMedia) {
        // The tenant is checked before the token. An unknown tenant therefore answers 404 even
        // when the token is missing.
        return tenantManagementService.ensureTenantExists(tenantId)
            .thenCompose(ignored -> getAccessTokenFromRequest(routingContext))
            .thenApply(authTokenOptional -> authTokenOptional
                .orElseThrow(InvalidTokenException::tokenInValid))
            .thenComposeAsync(authToken -> oAuth2ClientService.searchClientsByRoles(tenantId,
                roleSearchMedia != null && roleSearchMedia.getFilters() != null ?
                    filterGroupMapper.toFilterGroup(roleSearchMedia.getFilters()) : null,
                roleSearchMedia != null ? roleSearchMedia.getSortBy() : null,
                roleSearchMedia != null && roleSearchMedia.getSortOrder() != null ? roleSearchMedia.getSortOrder() : ASC,
                new PageInfo()
                    .withSize(pageSize)
                    .withStart(startIndex))
            )
            .thenApply(oAuth2ClientRoleAssignmentListPage -> {
                    // The totals are copied from the assignment page, so they count assignments as
                    // returned by the service. They are not recomputed from the mapped list.
                    List<BrokerOAuth2ClientRolesMedia> mediaList =
                        oAuth2ClientRolesMapper.oAuth2ClientRoleAssignmentListToBrokerSummaryList(
                            oAuth2ClientRoleAssignmentListPage.getElements());
                    // Uses the same builder sequence as the list endpoint, but buildUris gets the
                    // /search path, so the page URIs in this reply are built on the search path
                    // rather than the list path. The response type string is the same client-list
                    // media type as the list endpoint, even though the body is a
                    // BrokerOAuth2ClientRolesList.
                    return new BrokerOAuth2ClientRolesList()
                        .withTotalCount((int) oAuth2ClientRoleAssignmentListPage.getTotalElements())
                        .withTotalPages(oAuth2ClientRoleAssignmentListPage.getTotalPages())
                        .withPageNumber(oAuth2ClientRoleAssignmentListPage.getPageNumber())
                        .withPageSize(oAuth2ClientRoleAssignmentListPage.getPageSize())
                        .buildUris("/acs/broker/oauth2-clients/search")
                        .withItems(mediaList);
                }
            )
            .thenAccept(media -> com.vmware.vidm.common.vertx.Response.ok()
                .type("application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.list+json")
                .entity(media)
                .end(routingContext)
            )
            .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(InvalidPageInfoException.class, Response.Status.BAD_REQUEST)
                .withMapping(InvalidSearchSortByException.class, Response.Status.BAD_REQUEST)
                .withMapping(InvalidSearchFilterException.class, Response.Status.BAD_REQUEST)
                .withMapping(TenantNotFoundException.class, Response.Status.NOT_FOUND)
                ::fail);
    }

}
