/*
 * Serves GET requests on a single token and picks between two views by the requested media type:
 * full token info, or a revocation state that is read through the EE cache. Both handlers call
 * TokenService asynchronously, write the response on the inherited executor and end the Vert.x
 * RoutingContext themselves, so the returned future only signals completion. The state handler
 * reads and fills the cache under asTokenRevocationCheckMediaKey. TokenRevocationsResource deletes
 * that same key after revoking a token, which keeps a revocation from being hidden by a stale
 * cached state.
 */
package com.vmware.vidm.token.resource;

import static com.vmware.vidm.common.vertx.Response.failure;
import static com.vmware.vidm.common.vertx.Response.ok;

import com.vmware.vidm.common.tracing.annotation.Trace;
import com.vmware.vidm.common.vertx.annotations.ServiceToken;
import com.vmware.vidm.common.vertx.annotations.TenantId;
import com.vmware.vidm.eecache.EECacheClient;
import com.vmware.vidm.token.TokenInfoMedia;
import com.vmware.vidm.token.TokenService;
import com.vmware.vidm.token.TokenStateMedia;
import com.vmware.vidm.token.datastore.exception.ReferenceTokenNotFoundException;
import com.vmware.vidm.token.exception.TokenNotFoundException;
import com.vmware.vidm.token.mapper.mapstruct.TokenInfoMapper;
import com.vmware.vidm.token.utils.ResponseTimeMonitored;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.security.PermitAll;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Resource to expose tokenInfo/ TokenState
 *
 *
 */
@Component("tokenResourceToken")
@Path("/token/tokens/{tokenId}")
@ServiceToken
@Tag(name = "token", description = "The resource that manages individual tokens.")
public class TokenResource extends AbstractBaseResource {

    /**
     * Source of both the full token and its state; every lookup here is asynchronous.
     */
    @Autowired
    private TokenService     tokenService;

    /**
     * Maps domain objects to REST media: toMedia builds the info body, toRest builds the state
     * that gets wrapped in TokenStateMedia.
     */
    @Autowired
    private TokenInfoMapper  tokenMapper;

    /**
     * Only the state endpoint uses the cache here.
     */
    @Autowired
    private EECacheClient    cacheClient;

    /**
     * Chosen when the client asks for the token info media type. No state filtering happens here,
     * so revoked tokens are returned as well.
     */
    @GET
    @ResponseTimeMonitored(apiUseCase = ResponseTimeMonitored.ApiUseCase.GET_TOKEN_INFO)
    @ServiceToken
    @Produces("application/vnd.vmware.vidm.token.info+json")
    @Operation(summary = "TokenInfo or TokenState endpoint with tokenId in the path. Note: When using TokenInfoMedia, Revoked tokens will also be returned as part of the response. When using TokenState Media, the token state is cached with a 5 min TTL.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "returns token info", content = {
                    @Content(mediaType = "application/vnd.vmware.vidm.token.info+json", schema = @Schema(implementation = TokenInfoMedia.class)),
                    @Content(mediaType = "application/vnd.vmware.vidm.token.state+json", schema = @Schema(implementation = TokenStateMedia.class))}),
            @ApiResponse(responseCode = "404", description = "Token not found in the system, it might have expired, or it is newly created synchronously with eventual consistency. ")
    })
    public CompletableFuture<Void> getTokenInfoOrState(@Parameter(hidden = true) RoutingContext routingContext,
                                                       @Parameter(hidden = true) @TenantId String tenantId,
                                                       @Parameter(required = true, description = "Token Id")
                                                       @PathParam("tokenId") String tokenId) {

        // Both ReferenceTokenNotFoundException and TokenNotFoundException become 404. Any other
        // failure is left to the failure handler's default handling.
        return tokenService.getToken(tenantId, tokenId)
                .thenAcceptAsync(token -> ok().entity(tokenMapper.toMedia(token))
                                              .type("application/vnd.vmware.vidm.token.info+json")
                                              .end(routingContext), executor)
                .exceptionally(failure(routingContext)
                                       .withMapping(ReferenceTokenNotFoundException.class, Response.Status.NOT_FOUND)
                                       .withMapping(TokenNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

    @GET
    @ResponseTimeMonitored(apiUseCase = ResponseTimeMonitored.ApiUseCase.GET_TOKEN_STATE)
    @PermitAll
    @Produces("application/vnd.vmware.vidm.token.state+json")
    @Operation(hidden = true)
    @Trace(useCase = "tokenRevocationCheck")
    public CompletableFuture<Void> getTokenState(RoutingContext routingContext,
                            @TenantId String tenantId,
                            @PathParam("tokenId") String tokenId) {

        // getQuietly yields an Optional, and an empty one sends the request on to TokenService
        // below.
        return cacheClient.getQuietly(asTokenRevocationCheckMediaKey(tenantId, tokenId))
                .thenComposeAsync(cachedStateOpt -> {
                    if (cachedStateOpt.isPresent()) {
                        // On a cache hit the stored media is returned as is, and TokenService is
                        // not called.
                        return CompletableFuture.completedFuture(cachedStateOpt.get());
                    }
                    return tokenService.getTokenState(tenantId, tokenId)
                            .thenApplyAsync(tokenState -> {
                                TokenStateMedia tokenStateMedia = new TokenStateMedia(tokenMapper.toRest(tokenState));
                                // The cache write's future is not composed into the chain, so the
                                // response does not wait for it and a failed write does not fail
                                // the request.
                                cacheClient.setQuietly(asTokenRevocationCheckMediaKey(tenantId, tokenId),
                                        EECACHE_TOKEN_REVOCATION_ENTRY_EXPIRATION_SECONDS, tokenStateMedia);
                                return tokenStateMedia;
                            }, executor);
                }, executor)
                .thenAcceptAsync(tokenStateMedia -> ok().entity(tokenStateMedia)
                        .type("application/vnd.vmware.vidm.token.state+json")
                        .end(routingContext), executor)
                .exceptionally(failure(routingContext)
                        .withMapping(TokenNotFoundException.class, Response.Status.NOT_FOUND)::fail);
    }

}
