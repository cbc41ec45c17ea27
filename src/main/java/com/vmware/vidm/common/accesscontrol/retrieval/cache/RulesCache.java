/*
 * Asynchronous store of EffectiveRules keyed by string, with a time to live per entry and an
 * explicit shutdown.
 */
package com.vmware.vidm.common.accesscontrol.retrieval.cache;

import com.vmware.vidm.common.accesscontrol.retrieval.EffectiveRules;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface RulesCache {

    CompletableFuture<Void> put(String key, EffectiveRules effectiveRules, long ttl);

    CompletableFuture<Optional<EffectiveRules>> get(String key);

    void shutdown();
}
