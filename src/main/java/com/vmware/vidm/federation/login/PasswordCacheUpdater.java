/*
 * Keeps a per-tenant remote user password cache in step with login outcomes, asynchronously. After
 * a login that produced a session token, updatePasswordCache checks whether an internal auth
 * context with one of the listed auth type ids took part. It then asks the tenant configuration
 * whether caching is on, and sends an update keyed by either the login context id or a token id.
 * deleteCachedPassword removes the entry keyed by the login context id. Both log failures in their
 * asynchronous stages and absorb them instead of propagating them.
 */
package com.vmware.vidm.federation.login;

import com.google.common.collect.Sets;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.cds.TenantConfigProvider;
import com.vmware.vidm.federation.login.context.AuthContext;
import com.vmware.vidm.federation.login.context.LoginContext;
import com.vmware.vidm.federation.ruleset.model.AuthTypeOwner;
import com.vmware.vidm.federation.token.SessionToken;
import com.vmware.vidm.launcher.cache.UserPasswordCacheUpdateRequest;
import com.vmware.vidm.launcher.client.api.UserPasswordCacheOperations;

import java.time.ZoneOffset;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class PasswordCacheUpdater {

    /**
     * Auth type ids whose contexts count as password authentication here; membership alone is not
     * enough, since the predicate below also requires the INTERNAL owner.
     */
    static final Set<UUID> AUTH_TYPES_FOR_CACHING_PASSWORD = Sets.newHashSet(
            UUID.fromString("00000000-0000-0000-0000-000000000008"),
            UUID.fromString("00000000-0000-0000-0000-000000000016"));
    private static final Logger log = LoggerFactory.getLogger(PasswordCacheUpdater.class);
    private static final Predicate<AuthContext> IS_PASSWORD_AUTH_CONTEXT =
            authCtx -> authCtx.getAuthType().getOwner() == AuthTypeOwner.INTERNAL &&
            AUTH_TYPES_FOR_CACHING_PASSWORD.contains(authCtx.getAuthType().getAuthTypeId());

    private final TenantConfigProvider tenantConfigProvider;
    private final UserPasswordCacheOperations userPasswordCacheOperations;
    /**
     * The update's final completion step is moved onto this executor through thenAcceptAsync.
     */
    private final ContextPassingExecutor executor;

    @Autowired
    public PasswordCacheUpdater(TenantConfigProvider tenantConfigProvider,
                                UserPasswordCacheOperations userPasswordCacheOperations,
                                @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        this.tenantConfigProvider = tenantConfigProvider;
        this.userPasswordCacheOperations = userPasswordCacheOperations;
        this.executor = executor;
    }

    /**
     * Updates the user password cache if any password auth type is used.
     * 1. Empty session token - no user session was created, hence skip the cache update step
     * 2. No password auth type is used in this login flow - update the cache only if the token context
     *      (pre-authenticated token) uses a password auth type
     * 3. Password authentication was done in this login flow
     */
    public CompletableFuture<Void> updatePasswordCache(Optional<SessionToken> sessionTokenOpt, LoginContext loginContext) {
        if (sessionTokenOpt.isEmpty()) {
            // Do nothing if there is no session token
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        // This flag also picks the cache key later: the login context id when true, the parent or
        // token id otherwise.
        boolean isPasswordAuthTypeUsedInCurrentSession = loginContext.getSuccessfulAuthContextList().stream()
                .anyMatch(IS_PASSWORD_AUTH_CONTEXT);
        if (!isPasswordAuthTypeUsedInCurrentSession) {
            // With no password auth in this flow, the update still goes ahead if the
            // pre-authenticated token context holds a password auth context; an absent token
            // context counts as no match and ends here with a completed future.
            if (loginContext.getTokenContext()
                    .filter(ctx -> ctx.getTokenAuthContext().stream()
                            .anyMatch(IS_PASSWORD_AUTH_CONTEXT))
                    .isEmpty()) {
                return CompletableFutures.COMPLETED_VOID_FUTURE;
            }
        }
        SessionToken sessionToken = sessionTokenOpt.get();
        return tenantConfigProvider.isPasswordCachingEnabled(loginContext.getTenantId())
            .thenCompose(passwordCachingEnabled -> {
                // Only an explicit FALSE skips the update; a null result is not equal to FALSE and
                // proceeds as if caching were enabled.
                if (Boolean.FALSE.equals(passwordCachingEnabled)) {
                    return CompletableFutures.COMPLETED_VOID_FUTURE;
                }
                // Prefer the parent token ID, falling back to the session token's own ID
                String parentOrTokenId = Optional.ofNullable(sessionToken.getToken().getParentId())
                        .filter(StringUtils::isNotBlank)
                        .orElseGet(() -> sessionToken.getToken().getTokenId().toString());

                // Use login context id as the key if password authentication was performed in this login flow
                // Otherwise use the parent or token id as key
                String cacheKey = isPasswordAuthTypeUsedInCurrentSession ?
                        loginContext.getContextUuid().toString() :
                        parentOrTokenId;
                // The expiry date is read as a UTC local date-time and turned into epoch seconds,
                // e.g. 1970-01-01T00:01:30 gives 90.
                long expiry = sessionToken.getExpiryDate().toEpochSecond(ZoneOffset.UTC);
                log.info("Updating password cache for logincontext: {} cacheKey: {}, tokenId: {}, expiry: {}",
                        loginContext.getContextUuid(), cacheKey, parentOrTokenId, expiry);
                // The request always carries parentOrTokenId and the expiry, even when the key is
                // the login context id; the response is ignored, and the future completes on the
                // executor once it arrives.
                return this.userPasswordCacheOperations.forTenant(loginContext.getTenantId())
                    .updatePasswordCache(cacheKey,
                            new UserPasswordCacheUpdateRequest(parentOrTokenId, expiry))
                    .thenAcceptAsync(response -> { }, executor);
            })
            .exceptionally(ex -> {
                // Covers failures from both the config lookup and the cache call, so the returned
                // future completes with null instead of exceptionally.
                log.error("Failed to update launcher password cache for contextId: {}", loginContext.getContextUuid(), ex);
                return null;
            });
    }

    /**
     * The future is not returned, so callers cannot wait for or observe the deletion. Only this
     * flow's auth contexts are checked, not the token context.
     */
    public void deleteCachedPassword(LoginContext loginContext) {
        if (loginContext.getSuccessfulAuthContextList().stream()
                .noneMatch(IS_PASSWORD_AUTH_CONTEXT)) {
            return;
        }
        tenantConfigProvider.isPasswordCachingEnabled(loginContext.getTenantId())
            .thenCompose(passwordCachingEnabled -> {
                if (Boolean.FALSE.equals(passwordCachingEnabled)) {
                    return CompletableFutures.COMPLETED_VOID_FUTURE;
                }
                log.info("Removing password cache entry logincontext: {}", loginContext.getContextUuid());
                // Deletes under the login context id, the key updatePasswordCache uses when
                // password auth happened in the same flow; thenAccept drops the response without
                // switching to the executor.
                return this.userPasswordCacheOperations.forTenant(loginContext.getTenantId())
                    .deleteEncryptedPassword(loginContext.getContextUuid().toString())
                    .thenAccept(response -> { });
            })
            .exceptionally(ex -> {
                log.error("Failed to update launcher password cache for contextId: {}", loginContext.getContextUuid(), ex);
                return null;
            });
    }
}
