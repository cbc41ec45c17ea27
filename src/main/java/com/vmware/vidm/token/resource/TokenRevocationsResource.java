/*
 * Accepts POSTs that revoke tokens and dispatches on the request's Content-Type to revoke one
 * token, one user's tokens, many users' tokens or an OAuth client's tokens. One-time tokens are
 * handled by a separate hidden handler. Each branch parses the raw JSON body on the inherited
 * executor, checks its required id, and throws RequiredAttributeNotFoundException when the id is
 * missing; revokeTokens maps that exception to 400. Successful branches end with 204. Revoking a
 * single token also deletes its two cache entries, so the cached state served by TokenResource
 * cannot outlive the revocation.
 */
package com.vmware.vidm.token.resource;

import static com.vmware.vidm.common.vertx.Response.create;
import static com.vmware.vidm.common.vertx.Response.failure;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.eecache.EECacheClient;
import com.vmware.vidm.token.OAuthClientRevocationMedia;
import com.vmware.vidm.token.OneTimeTokenRevocationMedia;
import com.vmware.vidm.token.OtaTokenService;
import com.vmware.vidm.token.RequiredAttributeNotFoundException;
import com.vmware.vidm.token.TokenRevocationMedia;
import com.vmware.vidm.token.TokenService;
import com.vmware.vidm.token.UserRevocationMedia;
import com.vmware.vidm.token.UsersRevocationMedia;
import com.vmware.vidm.token.exception.InvalidOtaTokenException;
import com.vmware.vidm.token.mapper.mapstruct.OneTimeTokenRevocationRequestMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.core.json.jackson.DatabindCodec;
import io.vertx.ext.web.RoutingContext;

import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Resource to expose token revocation POST methods
 *
 *
 */
@Component
@Path("/token/revocations")
@Tag(name = "revocations", description = "The resource that manages token revocation.")
public class TokenRevocationsResource extends AbstractBaseResource {

    /**
     * The attribute names below go into RequiredAttributeNotFoundException to say which field was
     * missing.
     */
    private static Logger                   log                                    = LoggerFactory.getLogger(TokenRevocationsResource.class);
    private static final String             ATTRIBUTE_TOKEN_ID                     = "tokenId";
    private static final String             ATTRIBUTE_USER_ID                      = "userId";
    private static final String             ATTRIBUTE_OAUTH_CLIENT_ID              = "oauthClientId";
    private static final String             EMPTY_BODY                             = "";

    @Autowired
    private TokenService                    tokenService;

    @Autowired
    private EECacheClient                   cacheClient;

    @Autowired
    private OtaTokenService                 otaTokenService;

    @Autowired
    private OneTimeTokenRevocationRequestMapper oneTimeTokenRevocationRequestMapper;


    /**
     * The Content-Type decides which private helper runs; the body is read from the context inside
     * that helper rather than bound as a parameter.
     */
    @POST
    @Consumes({"application/vnd.vmware.vidm.token.token.revocation+json",
               "application/vnd.vmware.vidm.token.user.revocation+json",
               "application/vnd.vmware.vidm.token.users.revocation+json",
               "application/vnd.vmware.vidm.token.oauthclient.revocation+json"
    })
    @Operation(summary = "Endpoint to revoke token by tokenId, user(s), oauth client, tenant or one time token." ,
               description = "Revokes token(s) based on token Id or all tokens issued to user/users or using OAuth client or belonging to a tenant or one time token depending on request content" )
    @RequestBody(required = true,
            content = {@Content(mediaType = "application/vnd.vmware.vidm.token.token.revocation+json", schema = @Schema(implementation = TokenRevocationMedia.class)),
                       @Content(mediaType = "application/vnd.vmware.vidm.token.user.revocation+json", schema = @Schema(implementation = UserRevocationMedia.class)),
                       @Content(mediaType = "application/vnd.vmware.vidm.token.users.revocation+json", schema = @Schema(implementation = UsersRevocationMedia.class)),
                       @Content(mediaType = "application/vnd.vmware.vidm.token.oauthclient.revocation+json", schema = @Schema(implementation = OAuthClientRevocationMedia.class)),
                       @Content(mediaType = "application/vnd.vmware.vidm.token.onetime.revocation+json", schema = @Schema(implementation = OneTimeTokenRevocationMedia.class)),
            })
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "Revoking a token will always return success even if token is invalid, expired, or already revoked so as to not leak information"),
            @ApiResponse(responseCode = "400", description = "if required fields are missing in request body")
    })
    @Trace(useCase = "token")
    @ServiceToken
    public CompletableFuture<Void> revokeTokens(
            @Parameter(hidden = true) RoutingContext context,
            @Parameter(hidden = true) @TenantId final String tenantId) {

        // Starts as an already completed future, so a branch that sets nothing still has a future
        // to chain on.
        CompletableFuture<Void> revokedTokenFuture = CompletableFuture.completedFuture(null);
        // Matching uses the lowercased media type value, so a request sent as
        // "Application/VND.vmware.vidm.token.user.revocation+json" still reaches the user branch.
        switch (context.parsedHeaders().contentType().value().toLowerCase()) {
            case "application/vnd.vmware.vidm.token.token.revocation+json":
                revokedTokenFuture = revokeToken(tenantId, context);
                break;
            case "application/vnd.vmware.vidm.token.user.revocation+json":
                revokedTokenFuture = revokeTokenForUser(tenantId, context);
                break;
            case "application/vnd.vmware.vidm.token.users.revocation+json":
                revokedTokenFuture = revokeTokenForUsers(tenantId, context);
                break;
            case "application/vnd.vmware.vidm.token.oauthclient.revocation+json":
                revokedTokenFuture = revokeTokenForOAuthClient(tenantId, context);
                break;
            default:
                // Unrecognised content types are answered with 415 directly on the context.
                create().status(Response.Status.UNSUPPORTED_MEDIA_TYPE).end(context);
                break;
        }

        // A missing id or an empty body surfaces as RequiredAttributeNotFoundException and becomes
        // 400; any other failure goes to the failure handler's default handling.
        return revokedTokenFuture
                .thenAcceptAsync(ignored -> create().status(Response.Status.NO_CONTENT).end(context), executor)
                .exceptionally(failure(context)
                .withMapping(RequiredAttributeNotFoundException.class, Response.Status.BAD_REQUEST)::fail);
    }

    /*
     * Hidden operation that revokes a one-time token.
     */
    @POST
    @Consumes("application/vnd.vmware.vidm.token.onetime.revocation+json")
    @ServiceToken
    @Operation(hidden = true)
    @Trace(useCase = "token")
    public CompletableFuture<Void> revokeOneTimeToken(
            @Parameter(hidden = true) final RoutingContext context,
            @Parameter(hidden = true) @TenantId final String tenantId,
            @Valid final OneTimeTokenRevocationMedia oneTimeTokenRevocationMedia) {

        // @Valid checks the media before the method runs, and mapping happens on the executor.
        // Both constraint violations and an invalid one-time token are reported as 400.
        return CompletableFuture.supplyAsync(() -> oneTimeTokenRevocationRequestMapper.fromMedia(oneTimeTokenRevocationMedia), executor)
                .thenComposeAsync(oneTimeTokenRevocationRequest -> otaTokenService.revokeOneTimeToken(tenantId, oneTimeTokenRevocationRequest), executor)
                .thenAcceptAsync(ignored -> create().status(Response.Status.NO_CONTENT).end(context), executor)
                .exceptionally(failure(context)
                        .withMapping(ConstraintViolationException.class, Response.Status.BAD_REQUEST)
                        .withMapping(InvalidOtaTokenException.class, Response.Status.BAD_REQUEST)::fail);
    }

    /**
     * The flow is: parse, require tokenId, revoke (optionally with referenced tokens), then clear
     * the cache.
     */
    private CompletableFuture<Void> revokeToken(final String tenantId, RoutingContext context){

        return CompletableFuture.supplyAsync(() -> deserializeRequestBody(context, TokenRevocationMedia.class), executor)
                .thenComposeAsync(tokenRevocationMedia -> {
                    // A body such as "{}" parses but leaves tokenId null, so the request fails
                    // with the "tokenId" attribute and ends as 400.
                    if (tokenRevocationMedia.getTokenId() == null) {
                        throw RequiredAttributeNotFoundException.withAttributeValue(ATTRIBUTE_TOKEN_ID);
                    }
                    log.debug("Revoking token for tenantId {}", tenantId);
                    // The cache is cleared only after revocation completes. Clearing it earlier
                    // would let a concurrent state lookup re-cache the pre-revocation state.
                    return tokenService.revokeToken(tenantId, tokenRevocationMedia.getTokenId(),
                            tokenRevocationMedia.isRevokeReferencedTokens())
                            .thenComposeAsync(ignored -> {
                                List<CompletableFuture<Boolean>> deleteCacheFutures = new ArrayList<>();
                                // Both the string-form and the media-form revocation-check keys
                                // are deleted. The media key is the one TokenResource's state
                                // endpoint reads and fills.
                                deleteCacheFutures.add(cacheClient.deleteQuietly(asTokenRevocationCheckStringKey(tenantId, tokenRevocationMedia.getTokenId())));
                                deleteCacheFutures.add(cacheClient.deleteQuietly(asTokenRevocationCheckMediaKey(tenantId, tokenRevocationMedia.getTokenId())));
                                // Waits for both deletes, then discards their Boolean results so
                                // the branch yields a Void future like the others.
                                return CompletableFutures.allOf(deleteCacheFutures)
                                        .thenAccept(result -> {});
                            }, executor);
                }, executor);
    }

    private CompletableFuture<Void> revokeTokenForUser(final String tenantId, RoutingContext context){

        return CompletableFuture.supplyAsync(() -> deserializeRequestBody(context,UserRevocationMedia.class), executor)
                .thenComposeAsync(userRevocationMedia -> {
                    // A null userId is rejected with the "userId" attribute before TokenService is
                    // called.
                    if (userRevocationMedia.getUserId() == null) {
                        throw RequiredAttributeNotFoundException.withAttributeValue(ATTRIBUTE_USER_ID);
                    }
                    log.debug("Revoking tokens for user {}", userRevocationMedia.getUserId());
                    return tokenService.revokeTokensForUser(tenantId, userRevocationMedia.getUserId());
                }, executor);
    }

    private CompletableFuture<Void> revokeTokenForUsers(final String tenantId, RoutingContext context){

        return CompletableFuture.supplyAsync(() -> deserializeRequestBody(context, UsersRevocationMedia.class), executor)
                .thenComposeAsync(usersRevocationMedia -> {
                    // The size is computed only when debug logging is on, and a null or empty list
                    // logs 0.
                    if (log.isDebugEnabled()) {
                        log.debug("Revoking tokens for users size {}",
                                CollectionUtils.isEmpty(usersRevocationMedia.getUserIds()) ? 0 : usersRevocationMedia.getUserIds().size());
                    }
                    // A null or empty userIds list revokes nothing and completes normally, so the
                    // caller still gets 204 instead of 400.
                    if (CollectionUtils.isEmpty(usersRevocationMedia.getUserIds())) {
                        return CompletableFuture.completedFuture(null);
                    } else {
                        return tokenService.revokeTokensForUsers(tenantId,
                                usersRevocationMedia.getUserIds());
                    }
                }, executor);
    }

    private CompletableFuture<Void> revokeTokenForOAuthClient(final String tenantId, RoutingContext context){

        return CompletableFuture.supplyAsync(() -> deserializeRequestBody(context, OAuthClientRevocationMedia.class), executor)
                .thenComposeAsync(oauthClientRevocationMedia -> {
                    // A null oauthClientId is rejected with the "oauthClientId" attribute, and the
                    // request ends as 400.
                    if (oauthClientRevocationMedia.getOauthClientId() == null) {
                        throw RequiredAttributeNotFoundException.withAttributeValue(ATTRIBUTE_OAUTH_CLIENT_ID);
                    }
                    log.debug("Revoking tokens for OAuth client {}", oauthClientRevocationMedia.getOauthClientId());
                    return tokenService.revokeTokensForOAuthClient(tenantId,
                            oauthClientRevocationMedia.getOauthClientId());
                }, executor);
    }

    /**
     * Runs inside supplyAsync in every caller, so the exception thrown here completes that future
     * exceptionally instead of escaping the handler.
     */
    private <T> T deserializeRequestBody(RoutingContext context, Class<T> objectClass) {
        // isEmpty covers both a null and a zero-length body.
        if (StringUtils.isEmpty(context.getBodyAsString())) {
            throw RequiredAttributeNotFoundException.withAttributeValue(EMPTY_BODY);
        }
        // Vert.x's shared Jackson mapper converts the parsed JSON object into the requested media
        // class.
        return DatabindCodec.mapper().convertValue(context.getBodyAsJson(), objectClass);
    }
}
