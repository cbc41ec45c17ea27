/*
 * Meets the rules cache contract without storing anything. Each method ignores its arguments and
 * returns a future that is already complete.
 */
package com.vmware.vidm.accesscontrol.cache;

import com.vmware.vidm.accesscontrol.RulesCacheService;
import com.vmware.vidm.accesscontrol.model.EffectiveRules;
import com.vmware.vidm.common.async.CompletableFutures;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 *  No Op caching: nothing is stored and lookups always return an empty result.
 */
public class NoOpRulesCacheServiceImpl implements RulesCacheService {

    @Nonnull
    @Override
    public CompletableFuture<Optional<EffectiveRules>> getRules(@Nonnull String cacheKey) {
        // The result is always empty, so every lookup is a miss whatever was put before.
        return CompletableFuture.completedFuture(Optional.empty());
    }

    @Nonnull
    @Override
    public CompletableFuture<Void> putRules(@Nonnull String cacheKey, @Nonnull EffectiveRules rules, int timeToLiveInSeconds) {
        // The rules and TTL are dropped, so a later getRules for the same key still finds nothing.
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    @Nonnull
    @Override
    public CompletableFuture<Void> removeRules(@Nonnull String cacheKey) {
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }
}
