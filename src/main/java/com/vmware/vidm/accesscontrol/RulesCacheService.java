package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.EffectiveRules;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Async cache of effective rules. A missing entry comes back as an empty Optional, not as a failed
 * future.
 */
public interface RulesCacheService {
    /**
     * Get Rules for the key
     * @param key - the cache key
     * @return - the EffectiveRules (Rules and maxAccessDuration), if found.
     */
    @Nonnull
    CompletableFuture<Optional<EffectiveRules>> getRules(@Nonnull String key);

    /**
     * Put Rules in the cache.
     * @param key - the cache key
     * @param rules - the rules interested
     * @param timeToLiveInSeconds - TTL
     */
    @Nonnull
    CompletableFuture<Void> putRules(@Nonnull String key, @Nonnull EffectiveRules rules, int timeToLiveInSeconds);

    /**
     * Remove Rules from the cache.
     * @param key - the cache key
     */
    @Nonnull
    CompletableFuture<Void> removeRules(@Nonnull String key);

}
