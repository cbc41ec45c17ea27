/*
 * Keeps each tenant's token public key in a bounded, synchronized least-recently-used map in front
 * of AuthTokenServerGateway. getPublicKey answers from the map when it can and otherwise falls
 * through to getPublicKeyFromSource. That method always asks the gateway and stores what it
 * returns, replacing any older key for the tenant. Entries leave the map only through LRU eviction
 * once the limit is passed.
 */
package com.vmware.vidm.common.auth.token;

import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthTokenPublicKeyCache {
    private static final Logger log = LoggerFactory.getLogger(AuthTokenPublicKeyCache.class);
    private static final int DEFAULT_MAX_ENTRIES = 2000;

    private AuthTokenServerGateway authTokenServerGateway;

    private final Map<String, AuthTokenPublicKey> tenantPublicKeys;

    public AuthTokenPublicKeyCache(AuthTokenServerGateway authTokenServerGateway) {
        this(authTokenServerGateway, DEFAULT_MAX_ENTRIES);
    }

    public AuthTokenPublicKeyCache(AuthTokenServerGateway authTokenServerGateway, int maxCacheEntries) {
        // A zero or negative limit is rejected, since LruMap would then evict every entry right
        // after it is put.
        Preconditions.checkArgument(maxCacheEntries > 0);

        this.authTokenServerGateway = authTokenServerGateway;
        tenantPublicKeys = Collections.synchronizedMap(new LruMap<>(maxCacheEntries));
    }

    public boolean isPublicKeyCached(@Nonnull final String tenant) {
        // containsKey does not count as an access in an access-ordered LinkedHashMap, so this
        // check leaves eviction order unchanged; a later getPublicKey call may still find the
        // entry evicted in between.
        return tenantPublicKeys.containsKey(tenant);
    }

    public CompletableFuture<AuthTokenPublicKey> getPublicKey(@Nonnull final String tenant) {
        AuthTokenPublicKey fromCache = tenantPublicKeys.get(tenant);
        if (fromCache != null) {
            log.debug("Found public key in cache for tenant: {}", tenant);
            return CompletableFuture.completedFuture(fromCache);
        } else {
            // A failed fetch is rethrown wrapped in CompletionException, so the caller sees an
            // exceptional completion and nothing is cached.
            return getPublicKeyFromSource(tenant)
                .handle((keyFromServer, e) -> {
                    if (e != null) {
                        throw new CompletionException(e);
                    }
                    return keyFromServer;
                });
        }
    }

    /**
     * Will always query the tenant for the associated public key and thus, may have higher latency.
     * @param tenant the tenant ID for the public key prospective we are trying to fetch
     * @return the AuthTokenPublicKey instance from the tenant
     */
    public CompletableFuture<AuthTokenPublicKey> getPublicKeyFromSource(@Nonnull final String tenant) {
        return authTokenServerGateway.getPublicKey(tenant)
            .thenApply(fromServer -> {
                // Only a successful fetch reaches here; put also makes this tenant the most
                // recently used entry.
                tenantPublicKeys.put(tenant, fromServer);
                return fromServer;
            });
    }

    private static class LruMap<K, V> extends LinkedHashMap<K, V> {

        public final int maxSize;

        public LruMap(final int maxSize) {
            // The true flag orders entries by access, so each get moves an entry to the young end.
            super(maxSize + 1, 1.1f, true);
            this.maxSize = maxSize;
        }

        @Override
        protected boolean removeEldestEntry(final Map.Entry<K, V> kvEntry) {
            // Runs after each put; with maxSize 2, adding a third tenant evicts whichever of the
            // first two was read or written longest ago.
            return size() > maxSize;
        }
    }
}
