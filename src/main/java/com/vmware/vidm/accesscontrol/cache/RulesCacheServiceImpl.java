/*
 * Reads, adds and deletes EffectiveRules entries in memcached by cache key. Each client call runs
 * on the injected cacheOperationsExecutor and is wrapped in withTracing under an operation label
 * (GET, PUT, REM). Every method returns a CompletableFuture at once, so callers compose on it
 * rather than block. A read waits at most timeoutInMilliseconds for the memcached reply, and any
 * failure becomes a CachePersistenceException that completes the returned future exceptionally.
 */
package com.vmware.vidm.accesscontrol.cache;

import static com.vmware.vidm.accesscontrol.cache.CacheUtils.withTracing;
import static java.util.concurrent.CompletableFuture.runAsync;
import static java.util.concurrent.CompletableFuture.supplyAsync;

import com.vmware.vidm.accesscontrol.RulesCacheService;
import com.vmware.vidm.accesscontrol.model.EffectiveRules;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.spy.memcached.MemcachedClientIF;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

public class RulesCacheServiceImpl implements RulesCacheService {
    /**
     * The property can override this value. Both the placeholder default and the field initializer
     * are 200, so when the property is absent a read is bounded at 200 ms.
     */
    @Value("${accesscontrol.cache.service.operation.timeoutInMilliseconds:200}")
    private Integer timeoutInMilliseconds = 200;

    @Autowired
    private MemcachedClientIF client;

    @Autowired
    @Qualifier("cacheOperationsExecutor")
    private ContextPassingExecutor executor;
    
    @Nonnull
    @Override
    public CompletableFuture<Optional<EffectiveRules>> getRules(@Nonnull final String cacheKey) {
        return supplyAsync(() -> {
            return withTracing(() -> {
                try {
                    // A cache miss yields null here, and the trailing thenApply turns it into
                    // Optional.empty(). A stored value of another type fails the cast and is
                    // caught by the generic catch below.
                    return (EffectiveRules) client.asyncGet(cacheKey).get(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
                    
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that get() cleared, so the executor thread still
                    // sees the interruption after the wrapped exception propagates.
                    Thread.currentThread().interrupt();
                    throw new CachePersistenceException(e);
                    
                } catch (TimeoutException e) {
                    // A timeout gets its own factory, so callers can tell a slow cache apart from
                    // other read failures.
                    throw CachePersistenceException.forTimeout(e);
                    
                } catch (Exception e) {
                    throw new CachePersistenceException(e);
                }

            }, "GET", cacheKey);

        }, executor)
                .thenApply(Optional::ofNullable);
    }
    
    @Nonnull
    @Override
    public CompletableFuture<Void> putRules(
            @Nonnull final String cacheKey, 
            @Nonnull final EffectiveRules rules, 
            int timeToLiveInSeconds) {

        // Memcached add stores only when the key is absent, so an existing entry is kept as it is
        // and its expiry is not extended by this call.
        return runAsync(() -> withTracing(() -> {
            return client.add(cacheKey, timeToLiveInSeconds, rules);

        }, "PUT", cacheKey), executor);
    }
    
    @Nonnull
    @Override
    public CompletableFuture<Void> removeRules(@Nonnull final String cacheKey) {
        return runAsync(() -> withTracing(() -> {
            return client.delete(cacheKey);
            
        }, "REM", cacheKey), executor);
    }
    
}
