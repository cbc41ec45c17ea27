/*
 * Meets the OIDC client cache contract without a store. Both methods return futures that are
 * already complete, so callers never wait and nothing is kept between calls.
 */
package com.vmware.vidm.accesscontrol.cache;

import com.vmware.vidm.accesscontrol.OIDCClientsCacheService;
import com.vmware.vidm.common.async.CompletableFutures;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 *  No Op caching: nothing is stored and lookups always return an empty result.
 */
public class NoOpOIDCClientsCacheServiceImpl implements OIDCClientsCacheService {
    @Nonnull
    @Override
    public CompletableFuture<Optional<UUID>> getResourceUuid(@Nonnull String cacheKey) {
        // This is the same result the memcached implementation gives for an absent key.
        return CompletableFuture.completedFuture(Optional.empty());
    }

    @Nonnull
    @Override
    public CompletableFuture<Void> putResourceUuid(@Nonnull String cacheKey, @Nonnull UUID resourceUuid, int timeToLiveInSeconds) {
        // The key, UUID and TTL are all ignored.
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }
}
