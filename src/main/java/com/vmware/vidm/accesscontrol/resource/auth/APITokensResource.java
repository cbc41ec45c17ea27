/*
 * Exposes the REST endpoints under /acs/api-tokens that create, search, regenerate, patch and
 * delete API tokens for a tenant. Most endpoints follow the same asynchronous chain: read the
 * caller's access token, build an authorization context from user agent, remote host, token,
 * tenant and client id, validate that context, run request-specific checks, then hand the work to
 * APITokensService on the shared executor and write a typed vendor JSON response. The SDK
 * regeneration endpoint skips the access token and authorizes by the API token in the body. Each
 * chain ends in an exceptionally handler that maps the known exception types to HTTP statuses.
 */
package com.vmware.vidm.accesscontrol.resource.auth;

import com.vmware.vidm.accesscontrol.APITokensService;
import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensConstants;
import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensRequestMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensResponseMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensTriggerActionRequestMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensTriggerActionResponseMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.PatchAPITokensRequestMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.PatchAPITokensResponseMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.RegenerateAPITokenRequestMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.RegenerateAPITokenResponseMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.SearchAPITokensRequestMedia;
import com.vmware.vidm.accesscontrol.auth.apitokens.SearchAPITokensSummaryListMedia;
import com.vmware.vidm.accesscontrol.exceptions.APITokenAuthorizationException;
import com.vmware.vidm.accesscontrol.exceptions.APITokenBadRequestException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientAccessTokenTTLExceedPolicyLimitException;
import com.vmware.vidm.accesscontrol.mapper.RegenerateAPITokenResponseMediaMapper;
import com.vmware.vidm.accesscontrol.model.APITokenAuthorizeRequestContext;
import com.vmware.vidm.accesscontrol.model.APITokenPrincipalType;
import com.vmware.vidm.accesscontrol.resource.AbstractBaseResource;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.common.vertx.annotations.TokenValidationEnabled;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.datastore.model.TokenSubType;
import com.vmware.vidm.token.exception.TokenNotFoundException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@Trace(useCase = "api_tokens")
@Tag(name = "apiTokens", description = "Endpoints for managing API tokens")
@Path("/acs/api-tokens")
@TokenValidationEnabled
@Validated
public class APITokensResource extends AbstractBaseResource {

    /**
     * Field-injected service that holds all token logic; every endpoint delegates its validation,
     * lookup and persistence steps to it and only builds the HTTP response itself.
     */
    @Autowired
    private APITokensService apiTokensService;

    /**
     * Used only by the SDK regeneration endpoint, to turn the service's regeneration result into
     * the media type that endpoint returns.
     */
    @Autowired
    private RegenerateAPITokenResponseMediaMapper regenerateAPITokenResponseMediaMapper;

    /**
     * Creates a token for the client id in the body, answering 201 with the new token's media. It
     * needs a caller access token, and the request passes both the general authorization check and
     * the create-specific check before generation runs.
     */
    @POST
    @Consumes({"application/vnd.vmware.vidm.api-tokens.create.request+json"})
    @Produces({"application/vnd.vmware.vidm.api-tokens.create.response+json"})
    @RequestBody(
            content = @Content(mediaType = "application/vnd.vmware.vidm.api-tokens.create.request+json",
                    schema = @Schema(implementation = APITokensRequestMedia.class))
    )
    @Operation(
            summary = "Generate API Token in Identity Broker",
            description = "Generate API Token in Identity Broker"
    )
    @ApiResponses({
            // A 201 here is written by the thenAccept step below through
            // Response.create().status(CREATED), not through Response.ok().
            @ApiResponse(responseCode = "201",
                    description = "API Token was created successfully.",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.api-tokens.create.response+json",
                            schema = @Schema(implementation = APITokensResponseMedia.class))),
            @ApiResponse(responseCode = "400",
                    description = "The error can be any of those: the provided grant type is not supported, the request is missing a required parameter" +
                            "The error description will contain 'error' and 'error_description' fields. See the API Token spec for further details."),
            @ApiResponse(responseCode = "401",
                    description = "Auth token is missing or not valid")
    })
    public CompletableFuture<Void> generateAPIToken(@Parameter(hidden = true) final RoutingContext routingContext,
                                                    @Parameter(hidden = true) @TenantId final String tenantId,
                                                    @Parameter(hidden = true)
                                                    @HeaderParam(value = "user-agent") final String userAgent,
                                                    @Valid APITokensRequestMedia apiTokensRequestMedia) {

        // Each thenApply runs only if the previous stage completed normally, so a missing token
        // fails the whole chain with APITokenAuthorizationException, which maps to 401 below.
        // Unlike the other authenticated endpoints, this one passes the client id from the request
        // body into the context.
        return getAccessTokenFromRequest(routingContext)
                .thenApply(authTokenOptional -> authTokenOptional.orElseThrow(APITokenAuthorizationException::missingToken))
                .thenApply(authToken -> apiTokensService.buildAPITokenAuthorizeRequest(
                        userAgent, getRemoteAddressFromRequest(), authToken, tenantId,
                        apiTokensRequestMedia.getClientId()))
                .thenApply(apiTokenAuthorizeRequestContext ->
                        apiTokensService.validateAPITokenAuthorizeRequest(apiTokenAuthorizeRequestContext))
                .thenApply(apiTokenAuthorizeRequestContext -> {
                    // The return value of validateCreateRequest is not used, so this step can only
                    // stop the chain by throwing. A thrown APITokenBadRequestException ends up as
                    // 400, and an OAuth2ClientAccessTokenTTLExceedPolicyLimitException also ends
                    // up as 400.
                    apiTokensService.validateCreateRequest(apiTokenAuthorizeRequestContext);
                    // The same context is passed on unchanged, so generateAPIToken sees exactly
                    // the validated context.
                    return apiTokenAuthorizeRequestContext;
                })
                .thenComposeAsync(apiTokenAuthorizeRequestContext -> apiTokensService.generateAPIToken(tenantId,
                        apiTokensRequestMedia, apiTokenAuthorizeRequestContext), executor)
                .thenAccept(apiTokenResponseMedia ->
                        com.vmware.vidm.common.vertx.Response.create()
                                .status(Response.Status.CREATED)
                                .type("application/vnd.vmware.vidm.api-tokens.create.response+json")
                                .entity(apiTokenResponseMedia)
                                .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(APITokenAuthorizationException.class, Response.Status.UNAUTHORIZED)
                        .withMapping(APITokenBadRequestException.class, Response.Status.BAD_REQUEST)
                        .withMapping(OAuth2ClientAccessTokenTTLExceedPolicyLimitException.class, Response.Status.BAD_REQUEST)::fail);
    }

    /**
     * Searches tokens in the tenant using the filter and sort in the body, paged by startIndex and
     * pageSize. When either query parameter is absent, its default applies, so a bare request asks
     * for page index 1 with 20 results.
     */
    @POST
    @Path("/search")
    @Consumes({"application/vnd.vmware.vidm.api-tokens.search.request+json"})
    @Produces({"application/vnd.vmware.vidm.api-tokens.search.summary.list+json"})
    @RequestBody(
            content = @Content(mediaType = "application/vnd.vmware.vidm.api-tokens.search.request+json",
                    schema = @Schema(implementation = SearchAPITokensRequestMedia.class))
    )
    @Operation(
            summary = "Search API Tokens",
            description = "Search API Tokens with filter and sort on specific attributes"
    )
    @ApiResponses({
            // The 200 body is SearchAPITokensSummaryListMedia, written through Response.ok() with
            // the summary list media type.
            @ApiResponse(responseCode = "200",
                    description = "Results returned successfully",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.api-tokens.search.summary.list+json",
                            schema = @Schema(implementation = SearchAPITokensSummaryListMedia.class))),
            @ApiResponse(responseCode = "400",
                    description = "Invalid"),
            @ApiResponse(responseCode = "401",
                    description = "Auth token is missing or not valid"),
            @ApiResponse(responseCode = "404",
                    description = "Not found")
    })
    public CompletableFuture<Void> searchAPITokens(@Parameter(hidden = true) final RoutingContext routingContext,
                                                   @Parameter(hidden = true) @TenantId final String tenantId,
                                                   @Parameter(description = "Search API Token filter") @Valid SearchAPITokensRequestMedia searchAPITokensRequestMedia,
                                                   @Parameter(description = "The index of the page. Pages start with index 1.", example = "1", schema = @Schema(defaultValue = "1"))
                                                   @QueryParam("startIndex") @DefaultValue("1")
                                                   Integer startIndex,
                                                   @Parameter(description = "Number of results per page.", example = "20", schema = @Schema(defaultValue = "20"))
                                                   @QueryParam("pageSize") @DefaultValue("20") Integer pageSize) {

        // No user agent and no client id are taken from this request; the constants stand in for
        // both when building the authorization context. Only authorization and bad-request
        // exceptions get explicit mappings here.
        return getAccessTokenFromRequest(routingContext)
                .thenApply(authTokenOptional -> authTokenOptional.orElseThrow(APITokenAuthorizationException::missingToken))
                .thenApply(authToken -> apiTokensService.buildAPITokenAuthorizeRequest(
                        APITokensConstants.NO_USER_AGENT, getRemoteAddressFromRequest(), authToken, tenantId, APITokensConstants.NO_CLIENT_ID_IN_REQUEST))
                .thenApply(apiTokenAuthorizeRequestContext ->
                        apiTokensService.validateAPITokenAuthorizeRequest(apiTokenAuthorizeRequestContext))
                .thenComposeAsync(apiTokenAuthorizeRequestContext -> apiTokensService.searchAPITokens(tenantId, searchAPITokensRequestMedia,
                        Optional.ofNullable(apiTokenAuthorizeRequestContext.getUserId()),
                        new PageInfo().withStart(startIndex).withSize(pageSize)), executor)
                .thenAccept(searchAPITokensSummaryListMedia ->
                        com.vmware.vidm.common.vertx.Response.ok()
                                .type("application/vnd.vmware.vidm.api-tokens.search.summary.list+json")
                                .entity(searchAPITokensSummaryListMedia)
                                .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(APITokenAuthorizationException.class, Response.Status.UNAUTHORIZED)
                        .withMapping(APITokenBadRequestException.class, Response.Status.BAD_REQUEST)::fail);
    }

    /**
     * Runs a named action on one token, chosen by the action query parameter; "regenerate" is the
     * only value the code accepts. The token is looked up by path id within the tenant before the
     * action is checked.
     */
    @POST
    @Path("/{id}")
    @Consumes({"application/vnd.vmware.vidm.api-tokens.trigger.action.request+json"})
    @Produces({"application/vnd.vmware.vidm.api-tokens.trigger.action.response+json"})
    @RequestBody(
            content = @Content(mediaType = "application/vnd.vmware.vidm.api-tokens.trigger.action.request+json",
                    schema = @Schema(implementation = APITokensTriggerActionRequestMedia.class))
    )
    @Operation(
            summary = "Trigger action specified on API Token, e.g. regenerate API Token",
            description = "Trigger action specified on API Token, e.g. regenerate API Token"
    )
    @ApiResponses({
            // On success the service's regeneration result is written as-is with 200 and the
            // trigger-action media type; no mapper is applied here, unlike the SDK regeneration
            // endpoint.
            @ApiResponse(responseCode = "200",
                    description = "Action executed successfully",
                    content = @Content(mediaType = "application/vnd.vmware.vidm.api-tokens.trigger.action.response+json",
                            schema = @Schema(implementation = APITokensTriggerActionResponseMedia.class))),
            @ApiResponse(responseCode = "401",
                    description = "Unauthorized access"),
            @ApiResponse(responseCode = "404",
                    description = "Not found")
    })
    public CompletableFuture<Void> triggerActionById(@Parameter(hidden = true) final RoutingContext routingContext,
                                                     @Parameter(hidden = true) @TenantId final String tenantId,
                                                     @Parameter(hidden = true)
                                                     @HeaderParam(value = "user-agent") final String userAgent,
                                                     @Parameter(description = "The API token identifier", required = true)
                                                     @PathParam("id") final String apiTokenId,
                                                     @Parameter(description = "The action to be executed for the API Token.", required = true, schema = @Schema(allowableValues = {"regenerate"}))
                                                     @QueryParam("action") final String action) {

        // The steps run in a fixed order: access token, authorization context, general validation,
        // token lookup, regeneration validation, then the action switch. So an unknown action
        // still triggers the lookup and validation before it is rejected.
        return getAccessTokenFromRequest(routingContext)
                .thenApply(authTokenOptional -> authTokenOptional.orElseThrow(APITokenAuthorizationException::missingToken))
                .thenApply(authToken -> apiTokensService.buildAPITokenAuthorizeRequest(
                        userAgent, getRemoteAddressFromRequest(), authToken, tenantId, APITokensConstants.NO_CLIENT_ID_IN_REQUEST))
                .thenApply(apiTokenAuthorizeRequestContext ->
                        apiTokensService.validateAPITokenAuthorizeRequest(apiTokenAuthorizeRequestContext))
                .thenApply(apiTokenAuthorizeRequestContext ->
                        Pair.of(apiTokensService.getToken(apiTokenId, tenantId).join(), apiTokenAuthorizeRequestContext))
                .thenApply(apiTokenApiTokenAuthorizeRequestContextPair -> {
                    // Receives both the loaded token and the caller's context, so ownership or
                    // state checks can compare the caller with the token for the path id. Like the
                    // other validators, it signals failure only by throwing.
                    apiTokensService.validateRegenerateRequest(apiTokenId, apiTokenApiTokenAuthorizeRequestContextPair.getLeft(),
                            tenantId, apiTokenApiTokenAuthorizeRequestContextPair.getRight());
                    // The pair is passed on so the next stage keeps both the loaded token and the
                    // caller context without another lookup.
                    return apiTokenApiTokenAuthorizeRequestContextPair;
                })
                .thenComposeAsync(apiTokenAuthorizeRequestContext -> {
                    // Comparing with the literal first means a missing action parameter (null)
                    // falls into the else branch instead of throwing a NullPointerException.
                    if ("regenerate".equals(action)) {
                        // Regeneration gets the already-loaded token object, not the path id,
                        // together with the caller's context.
                        return apiTokensService.regenerateAPIToken(apiTokenAuthorizeRequestContext.getLeft(), tenantId,
                                apiTokenAuthorizeRequestContext.getRight());
                    } else {
                        // Throwing inside the compose function fails the returned stage, so the
                        // exceptionally handler turns this into a 400 through the
                        // APITokenBadRequestException mapping.
                        throw APITokenBadRequestException.invalidActionForTokenUpdate(action);
                    }
                }, executor)
                .thenAccept(apiTokensTriggerActionResponseMedia ->
                        com.vmware.vidm.common.vertx.Response.create()
                                .status(Response.Status.OK)
                                .type("application/vnd.vmware.vidm.api-tokens.trigger.action.response+json")
                                .entity(apiTokensTriggerActionResponseMedia)
                                .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(APITokenAuthorizationException.class, Response.Status.UNAUTHORIZED)
                        .withMapping(APITokenBadRequestException.class, Response.Status.BAD_REQUEST)::fail);
    }

    /**
     * Regenerates a token from the API token value in the body, without any caller access token.
     * It then answers 200 with the mapped regeneration media. The API token in the body serves as
     * the only credential, so only APITokenBadRequestException has an explicit status mapping
     * here.
     */
    @POST
    @Path("/regenerate")
    @Consumes({"application/vnd.vmware.vidm.api-tokens.regenerate.request+json"})
    @Produces({"application/vnd.vmware.vidm.api-tokens.regenerate.response+json"})
    @RequestBody(
            content = @Content(mediaType = "application/vnd.vmware.vidm.api-tokens.regenerate.request+json",
                    schema = @Schema(implementation = RegenerateAPITokenRequestMedia.class))
    )
    @Operation(
        summary = "Regenerate an API Token.",
        description = "Regeneration of an API Token whose status is ACTIVE. API Token can be of SSO user or an oauth client."
    )
    @ApiResponses({
        // The responses listed here match the code: success is written with 200, and the only
        // explicit mapping is APITokenBadRequestException to 400.
        @ApiResponse(responseCode = "200",
                description = "API Token regenerated successfully",
                content = @Content(mediaType = "application/vnd.vmware.vidm.api-tokens.regenerate.response+json",
                        schema = @Schema(implementation = RegenerateAPITokenResponseMedia.class))),
        @ApiResponse(responseCode = "400",
                description = "API Token is invalid or expired")
    })
    public CompletableFuture<Void> regenerateAPIToken(@Parameter(hidden = true) final RoutingContext routingContext,
                                                   @Parameter(hidden = true) @TenantId final String tenantId,
                                                   @Parameter(hidden = true)
                                                   @HeaderParam(value = "user-agent") final String userAgent,
                                                   @Parameter(description = "API Token to be regenerated")
                                                   @Valid RegenerateAPITokenRequestMedia regenerateAPITokenRequestMedia) {
        // The chain starts with supplyAsync and no executor argument, so the first validation runs
        // on the common fork-join pool rather than on executor.
        return CompletableFuture.supplyAsync(() -> {
            // Returns a pair whose right element is the stored Token matching the supplied API
            // token; the later stages use only that right element.
            return apiTokensService.validateRegenerateRequestFromSDK(regenerateAPITokenRequestMedia.getApiToken(), tenantId);
        })
        .thenApply(tokenPair -> {
            // The request carries no access token, so the context is built without one
            APITokenAuthorizeRequestContext authRequestContext = new APITokenAuthorizeRequestContext(userAgent, getRemoteAddressFromRequest(routingContext),
                    null, APITokensConstants.NO_CLIENT_ID_IN_REQUEST, Optional.empty());
            // The two subtypes are compared by enum name, not by reference. Only a USER-subtype
            // token gets a principal type and principal set on the context; any other subtype
            // keeps whatever the constructor set.
            if (TokenSubType.USER.name().equals(tokenPair.getRight().getTokenSubType().name())) {
                // Marks the context as acting for a user, so regeneration can treat it like a
                // user-initiated request.
                authRequestContext.setApITokenPrincipalType(APITokenPrincipalType.USER);
                // Takes the principal from the stored token itself, since this request carries no
                // access token to read it from.
                authRequestContext.setPrincipal(tokenPair.getRight().getPrincipal());
            }
            // Pairs the token with the context built above so the next stage can pass both to
            // regenerateAPIToken, the same service call the trigger-action endpoint uses.
            return Pair.of(tokenPair.getRight(), authRequestContext);
        })
        .thenComposeAsync(tokenAuthPair -> apiTokensService.regenerateAPIToken(tokenAuthPair.getLeft(), tenantId, tokenAuthPair.getRight()),
                        executor)
        .thenApply(regenerateAPITokenResponseMediaMapper::toRegenerateAPITokenResponseMedia)
        .thenAccept(regenerateAPITokenResponseMedia ->
            com.vmware.vidm.common.vertx.Response.create()
                    .status(Response.Status.OK)
                    .type("application/vnd.vmware.vidm.api-tokens.regenerate.response+json")
                    .entity(regenerateAPITokenResponseMedia)
                    .end(routingContext))
        .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                .withMapping(APITokenBadRequestException.class, Response.Status.BAD_REQUEST)::fail);
    }

    /**
     * Updates one token picked by path id. Per the operation description, only display name,
     * description and access token TTL can be changed. The caller must pass authorization and the
     * generic request validation against the loaded token first.
     */
    @PATCH
    @Path("/{id}")
    @Consumes({"application/vnd.vmware.vidm.api-tokens.patch.request+json"})
    @Produces({"application/vnd.vmware.vidm.api-tokens.patch.response+json"})
    @RequestBody(
            content = @Content(mediaType = "application/vnd.vmware.vidm.api-tokens.patch.request+json",
                    schema = @Schema(implementation = PatchAPITokensRequestMedia.class))
    )
    @Operation(
        summary = "Patches API Token.",
        description = "Patches API Token. Only the tokenDisplayName, tokenDescription and accessTokenTtl " +
                "for an API token can be patched."
    )
    @ApiResponses({
        // A TTL above the policy limit surfaces as
        // OAuth2ClientAccessTokenTTLExceedPolicyLimitException, which the chain below maps to 400.
        @ApiResponse(responseCode = "200",
                description = "API Token patched successfully",
                content = @Content(mediaType = "application/vnd.vmware.vidm.api-tokens.patch.response+json",
                        schema = @Schema(implementation = PatchAPITokensResponseMedia.class))),
        @ApiResponse(responseCode = "400",
                description = "Request contains invalid information"),
        @ApiResponse(responseCode = "401",
                description = "Unauthorized access"),
        @ApiResponse(responseCode = "404",
                description = "Not found")
    })
    public CompletableFuture<Void> patchAPIToken(@Parameter(hidden = true) final RoutingContext routingContext,
                                                    @Parameter(hidden = true) @TenantId final String tenantId,
                                                    @Parameter(hidden = true)
                                                    @HeaderParam(value = "user-agent") final String userAgent,
                                                    @Parameter(description = "The API token identifier", required = true)
                                                    @PathParam("id") final String apiTokenId,
                                                    @Parameter(description = "Search API Token filter") @Valid PatchAPITokensRequestMedia patchAPITokensRequestMedia) {

        // This uses the same authorization and lookup sequence as triggerActionById and
        // deleteAPIToken. The only difference is that the generic validateRequest is applied
        // instead of the regeneration-specific check.
        return getAccessTokenFromRequest(routingContext)
                .thenApply(authTokenOptional -> authTokenOptional.orElseThrow(APITokenAuthorizationException::missingToken))
                .thenApply(authToken -> apiTokensService.buildAPITokenAuthorizeRequest(
                        userAgent, getRemoteAddressFromRequest(), authToken, tenantId, APITokensConstants.NO_CLIENT_ID_IN_REQUEST))
                .thenApply(apiTokenAuthorizeRequestContext ->
                        apiTokensService.validateAPITokenAuthorizeRequest(apiTokenAuthorizeRequestContext))
                .thenApply(apiTokenAuthorizeRequestContext ->
                        Pair.of(apiTokensService.getToken(apiTokenId, tenantId).join(), apiTokenAuthorizeRequestContext))
                .thenApply(apiTokenApiTokenAuthorizeRequestContextPair -> {
                    // Checks the caller's context against the loaded token before any change; a
                    // failure throws and the patch never runs.
                    apiTokensService.validateRequest(apiTokenId, apiTokenApiTokenAuthorizeRequestContextPair.getLeft(),
                            tenantId, apiTokenApiTokenAuthorizeRequestContextPair.getRight());
                    // The caller context in this pair is not passed to patchAPIToken; only the
                    // token on the left and the body go to the service.
                    return apiTokenApiTokenAuthorizeRequestContextPair;
                })
                .thenComposeAsync(apiTokenAndTokenAuthorizeRequestContext -> apiTokensService.patchAPIToken(
                        tenantId,
                        apiTokenAndTokenAuthorizeRequestContext.getLeft(),
                        patchAPITokensRequestMedia), executor)
                .thenAccept(patchAPITokensResponseMedia ->
                        com.vmware.vidm.common.vertx.Response.create()
                                .status(Response.Status.OK)
                                .type("application/vnd.vmware.vidm.api-tokens.patch.response+json")
                                .entity(patchAPITokensResponseMedia)
                                .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(APITokenAuthorizationException.class, Response.Status.UNAUTHORIZED)
                        .withMapping(APITokenBadRequestException.class, Response.Status.BAD_REQUEST)
                        .withMapping(OAuth2ClientAccessTokenTTLExceedPolicyLimitException.class, Response.Status.BAD_REQUEST)::fail);
    }

    /**
     * Deletes the token with the path id and answers 204 with no body. The token is loaded and
     * validated first, even though deletion itself is called with just tenant and id.
     */
    @DELETE
    @Path("/{id}")
    @Produces({"application/json"})
    @Operation(
        summary = "Deletes API Token given by API token id.",
        description = "Deletes API Token given by API token id."
    )
    @ApiResponses({
        // This is the only endpoint in the class that maps TokenNotFoundException to 404
        // explicitly, in the exceptionally handler below.
        @ApiResponse(responseCode = "204",
                description = "API Token deleted successfully"),
        @ApiResponse(responseCode = "400",
                description = "Request contains invalid information"),
        @ApiResponse(responseCode = "401",
                description = "Unauthorized access"),
        @ApiResponse(responseCode = "404",
                description = "Not found")
    })
    public CompletableFuture<Void> deleteAPIToken(@Parameter(hidden = true) final RoutingContext routingContext,
                                                         @Parameter(hidden = true) @TenantId final String tenantId,
                                                         @Parameter(hidden = true)
                                                         @HeaderParam(value = "user-agent") final String userAgent,
                                                         @Parameter(description = "The API token identifier", required = true)
                                                         @PathParam("id") final String apiTokenId) {
        // The getToken lookup is waited on with join inside the stage. A failed lookup therefore
        // fails this stage, and the chain skips straight to the failure mapping.
        return getAccessTokenFromRequest(routingContext)
                .thenApply(authTokenOptional -> authTokenOptional.orElseThrow(APITokenAuthorizationException::missingToken))
                .thenApply(authToken -> apiTokensService.buildAPITokenAuthorizeRequest(
                        userAgent, getRemoteAddressFromRequest(), authToken, tenantId, APITokensConstants.NO_CLIENT_ID_IN_REQUEST))
                .thenApply(apiTokenAuthorizeRequestContext ->
                        apiTokensService.validateAPITokenAuthorizeRequest(apiTokenAuthorizeRequestContext))
                .thenApply(apiTokenAuthorizeRequestContext ->
                        Pair.of(apiTokensService.getToken(apiTokenId, tenantId).join(), apiTokenAuthorizeRequestContext))
                .thenApply(apiTokenApiTokenAuthorizeRequestContextPair -> {
                    // Uses the same generic check as patchAPIToken, so whatever that check permits
                    // for patching it also permits for deletion.
                    apiTokensService.validateRequest(apiTokenId, apiTokenApiTokenAuthorizeRequestContextPair.getLeft(),
                            tenantId, apiTokenApiTokenAuthorizeRequestContextPair.getRight());
                    // The pair is returned only so the chain can continue; the next stage ignores
                    // it and uses the path id directly.
                    return apiTokenApiTokenAuthorizeRequestContextPair;
                })
                .thenComposeAsync(apiTokenAuthorizeRequestContext -> apiTokensService.deleteApiToken(
                        tenantId,
                        apiTokenId), executor)
                .thenAccept(unused ->
                        com.vmware.vidm.common.vertx.Response.create()
                                .status(Response.Status.NO_CONTENT)
                                .type("application/json")
                                .end(routingContext))
                .exceptionally(com.vmware.vidm.common.vertx.Response.failure(routingContext)
                        .withMapping(APITokenAuthorizationException.class, Response.Status.UNAUTHORIZED)
                        .withMapping(APITokenBadRequestException.class, Response.Status.BAD_REQUEST)
                        .withMapping(TokenNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    /**
     * Returns only the host part of the connection's remote address and drops the port. It reads
     * the peer of the socket as Vert.x reports it and does not look at forwarding headers. The SDK
     * regeneration endpoint calls it with its routing context when building its authorization
     * context.
     */
    protected String getRemoteAddressFromRequest(final RoutingContext routingContext) {
        return routingContext.request().remoteAddress().host();
    }
}
