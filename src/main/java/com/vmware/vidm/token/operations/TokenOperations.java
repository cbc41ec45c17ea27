/*
 * Runs tenant-scoped token operations on top of TokenService and turns service failures into
 * status-code client exceptions or TokenInternalOperationsException. Adding a token first maps the
 * incoming media to an entity on the inherited executor, then hands it to TokenService. Lookups
 * wrap the service futures with exceptionally handlers. Revoking a token also deletes its two
 * cached revocation-check entries once the service revocation completes. The null checks on
 * clientId and tokenId throw at once rather than through the returned future.
 */
package com.vmware.vidm.token.operations;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.http.client.exception.ScBadRequestException;
import com.vmware.vidm.common.http.client.exception.ScConflictException;
import com.vmware.vidm.common.http.client.exception.ScNotFoundException;
import com.vmware.vidm.crypto.DummyResponse;
import com.vmware.vidm.eecache.EECacheClient;
import com.vmware.vidm.token.RequiredAttributeNotFoundException;
import com.vmware.vidm.token.TokenInfoMedia;
import com.vmware.vidm.token.TokenService;
import com.vmware.vidm.token.TokenTypeTO;
import com.vmware.vidm.token.datastore.exception.ReferenceTokenNotFoundException;
import com.vmware.vidm.token.datastore.model.Token;
import com.vmware.vidm.token.datastore.model.TokenType;
import com.vmware.vidm.token.exception.DuplicateTokenException;
import com.vmware.vidm.token.exception.InvalidTokenException;
import com.vmware.vidm.token.exception.TokenNotFoundException;
import com.vmware.vidm.token.exceptions.TokenInternalOperationsException;
import com.vmware.vidm.token.mapper.mapstruct.TokenInfoMapper;
import com.vmware.vidm.token.resource.AbstractBaseResource;

import jakarta.validation.ConstraintViolationException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles requests for API operations specific to tokens.
 *
 */
@Component("tokenServiceProvider")
public class TokenOperations extends AbstractBaseResource {
    
    private static final Logger log = LoggerFactory.getLogger(TokenOperations.class);

    /**
     * Attribute names reported in RequiredAttributeNotFoundException when the matching argument is
     * null.
     */
    private static final String ATTRIBUTE_TOKEN_ID = "tokenId";
    private static final String ATTRIBUTE_OAUTH_CLIENT_ID = "oauthClientId";

    /**
     * Every operation in this class delegates to this service.
     */
    @Autowired
    private TokenService tokenService;

    @Autowired
    private TokenInfoMapper tokenInfoMapper;

    /**
     * Holds the cached revocation-check entries that revokeToken clears after a successful
     * revocation.
     */
    @Autowired
    private EECacheClient cacheClient;


    /**
     * Validation and mapping run inside supplyAsync, so an OTA rejection or a mapping failure
     * fails the returned future instead of being thrown to the caller; the tenant id is stamped on
     * the entity before addToken sees it.
     */
    public CompletableFuture<Token> addOrGenerateToken(String tenantId, TokenInfoMedia rest) {
        return CompletableFuture
                .supplyAsync(() -> {
                    // Send 400 bad request Error if tokenType is OTA
                    if(rest.getTokenType() == TokenTypeTO.ota){
                        // Example: a request with tokenType ota fails here and reaches the handler
                        // below, which turns it into ScBadRequestException.
                        throw new InvalidTokenException().withTokenType(rest.getTokenType().name());
                    }

                    // fromMedia returns null only for null media, and rest has already been
                    // dereferenced above, so withTenantId is called on a real Token.
                    return tokenInfoMapper.fromMedia(rest).withTenantId(tenantId);
                }, executor).thenComposeAsync(token ->
                                tokenService.addToken(token), executor).
                exceptionally(e -> {
                    // Failures from the async stages arrive wrapped in a CompletionException,
                    // which is why the checks test getCause rather than e itself.
                    if (e.getCause() instanceof ConstraintViolationException) {
                        throw new ScBadRequestException(new DummyResponse(), e);
                    }
                    if (e.getCause() instanceof InvalidTokenException) {
                        throw new ScBadRequestException(new DummyResponse(), e);
                    }
                    // A duplicate token becomes a conflict exception; any cause not matched above
                    // falls through to the internal exception naming the tenant.
                    if (e.getCause() instanceof DuplicateTokenException) {
                        throw new ScConflictException(new DummyResponse(), e);
                    }
                    throw new TokenInternalOperationsException(String.format("Cannot add or generate token for tenant id %s", tenantId), e);
                });
    }


    /**
     * Revoke tokens for an OAuth client.
     *
     *
     * @param clientId OAuth client ID
     * @return future that completes when the tokens are revoked
     */
    public CompletableFuture<Void> revokeTokenForOAuthClient(final String tenantId, final UUID clientId) {
        // Validate that all required parameters were provided.
        if (clientId == null) {
            // Thrown directly, before any future exists, so callers must handle it as a
            // synchronous exception.
            throw RequiredAttributeNotFoundException.withAttributeValue(ATTRIBUTE_OAUTH_CLIENT_ID);
        }
        log.debug("Revoking tokens for OAuth client {}", clientId);
        // Unlike the other operations, the service future is returned without an exceptionally
        // handler, so its failures pass through unchanged.
        return tokenService.revokeTokensForOAuthClient(tenantId, clientId);
    }


    public CompletableFuture<Token> getTokenInfoOrState(String tenantId, String tokenId) {
        // Both not-found causes produce ScNotFoundException; every other failure becomes
        // TokenInternalOperationsException.
        return tokenService.getToken(tenantId, tokenId).exceptionally(e -> {
            if (e.getCause() instanceof ReferenceTokenNotFoundException) {
                throw new ScNotFoundException(new DummyResponse(), e);
            }
            if (e.getCause() instanceof TokenNotFoundException) {
                throw new ScNotFoundException(new DummyResponse(), e);
            }
            throw new TokenInternalOperationsException(String.format("Cannot get token for tenant id %s", tenantId), e);
        });
    }

    public CompletableFuture<List<Token>> getEmergencyClientTokens(String tenantId) {
        // No failure is turned into a client error here: every failure becomes
        // TokenInternalOperationsException naming the tenant.
        return tokenService.getEmergencyClientTokens(tenantId).exceptionally(e -> {
            throw new TokenInternalOperationsException(String.format("Cannot get emergency client tokens for tenant id %s", tenantId), e);
        });
    }

    public CompletableFuture<List<Token>> getEmergencyClientTokensForClient(String tenantId, UUID oauthClientId) {
        return tokenService.getEmergencyClientTokensForClient(tenantId, oauthClientId).exceptionally(e -> {
            throw new TokenInternalOperationsException(String.format("Cannot get emergency client tokens for tenant id %s and oauthClientId %s",
                    tenantId, oauthClientId), e);
        });
    }

    /**
     * Revoke a token.
     *
     *
     * @param tenantId             id of the tenant
     * @param tokenId              Unique identifier for the token to revoke
     * @param revokeReferencedTokens When true, the tokens that the provided token was used to issue will also be
     *                               revoked.
     * @return future that completes when the token is revoked and its cached revocation entries are deleted
     */
    public CompletableFuture<Void> revokeToken(final String tenantId, final String tokenId, final boolean revokeReferencedTokens) {
        // Checked before the service is called, so a null id never reaches the revocation or the
        // cache deletes.
        if (tokenId == null) {
            throw RequiredAttributeNotFoundException.withAttributeValue(ATTRIBUTE_TOKEN_ID);
        }
        log.debug("Revoking token for tenantId {}", tenantId);

        // Cache deletes start only after the revocation future succeeds; if it fails, the returned
        // future fails and both cache entries stay in place.
        return tokenService.revokeToken(tenantId, tokenId, revokeReferencedTokens)
                .thenComposeAsync((ignored) -> {
                    List<CompletableFuture<Boolean>> deleteCacheFutures = new ArrayList<>();
                    // Both the string form and the media form of the revocation-check entry are
                    // cleared, each keyed by tenant and token id through inherited helpers.
                    deleteCacheFutures.add(cacheClient.deleteQuietly(asTokenRevocationCheckStringKey(tenantId, tokenId)));
                    deleteCacheFutures.add(cacheClient.deleteQuietly(asTokenRevocationCheckMediaKey(tenantId, tokenId)));
                    // allOf waits for both deletes; their Boolean results are dropped so the
                    // caller receives a Void future.
                    return CompletableFutures.allOf(deleteCacheFutures).thenAccept(result -> {});
                }, executor);
    }

    /**
     * Return the count of tokens that reference the provided token id.
     *
     *
     * @param tenantId     id of the tenant
     * @param referenceTokenInternalId internal id of the token whose references should be counted.
     * @param tokenType    TokenType to filter the count by
     * @return Integer reference count
     */
    public Integer getCountOfTokenReferences(final String tenantId, final Integer referenceTokenInternalId, final TokenType tokenType) {
        log.debug("Getting count of token references for tenantId {}, referenceTokenInternalId {}", tenantId, referenceTokenInternalId);
        // Runs synchronously and returns the service's count directly, unlike the future-returning
        // operations above.
        return tokenService.getCountOfTokenReferences(tenantId, referenceTokenInternalId, tokenType);
    }
}
