package com.vmware.vidm.common.resiliency.circuitbreaker;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.CircuitBreakerOptions;
import io.vertx.core.Vertx;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic class for creating and managing circuit breakers.
 *
 * @param <K> key for which the circuit breaker should be generated.
 * @param <T> generics of the response.
 */
@ParametersAreNonnullByDefault
public class CircuitBreakerCollection<K, T> {
    private static final Logger log = LoggerFactory.getLogger(CircuitBreakerCollection.class);

    protected final Vertx vertx;
    protected final int maxCircuitBreakerEntries;
    protected LoadingCache<K, CircuitBreaker> loadingCache;
    private CircuitBreakerOptions defaultOptions;
    /**
     * A retriever that returns null for a key falls back to defaultOptions, see
     * getCircuitBreakerOptions.
     */
    private Function<K, CircuitBreakerOptions> circuitBreakerOptionRetriever = key -> defaultOptions;
    private Function<Throwable, T> fallbackFunction = null;

    /**
     * Creates the circuit breaker collection with the configuration provided.
     *
     * @param vertx                      vertx.
     * @param maxCircuitBreakerEntries   max number of circuit breakers.
     * @param defaultCircuitBreakerOptions default circuit breaker options.
     */
    public CircuitBreakerCollection(Vertx vertx,
                                    int maxCircuitBreakerEntries,
                                    CircuitBreakerOptions defaultCircuitBreakerOptions) {
        // maxCircuitBreakerEntries must be assigned before the cache is built, since it sets the
        // cache's maximum size.
        this.vertx = vertx;
        this.maxCircuitBreakerEntries = maxCircuitBreakerEntries;
        this.defaultOptions = defaultCircuitBreakerOptions;
        initializeCircuitBreakerCache();
    }

    /**
     * Resets the circuit breaker for the key provided.
     * @param key circuit breaker key.
     */
    public void reset(final K key) {
        log.info("Removing circuit breaker for key: {}", key);
        // The next get for this key builds a new breaker, closed and with its failure count at
        // zero.
        loadingCache.invalidate(key);
    }

    /**
     * Resets all the circuit breakers.
     */
    public void resetAll() {
        log.info("Removing all entries from circuit breaker cache");
        // cleanUp runs pending cache maintenance right away rather than on a later cache access.
        loadingCache.invalidateAll();
        loadingCache.cleanUp();
    }

    /**
     * Sets the circuit breaker option retriever.
     * Generally, it will a map of keys to circuit breaker options, see implementations.
     * @param circuitBreakerOptionRetriever circuit breaker option retriever.
     * @return instance of the circuit breaker collection.
     */
    public CircuitBreakerCollection withCircuitBreakerOptionRetriever(Function<K, CircuitBreakerOptions> circuitBreakerOptionRetriever) {
        // Options and fallback are read only when a breaker is first built, so changing them
        // affects only keys loaded afterwards or after a reset.
        this.circuitBreakerOptionRetriever = circuitBreakerOptionRetriever;
        return this;
    }

    /**
     * Sets the fallback function for the circuit breaker collection.
     * @param fallbackFunction fallback function.
     * @return instance of the circuit breaker collection.
     */
    public CircuitBreakerCollection withFallbackFunction(Function<Throwable, T> fallbackFunction) {
        this.fallbackFunction = fallbackFunction;
        return this;
    }

    /**
     * Retrieves/creates the circuit breaker.
     * @param key key for which circuit breaker has to be created.
     * @return circuit breaker for that key.
     */
    public CircuitBreaker get(K key) {
        try {
            // A checked failure while building the breaker is rethrown as IllegalStateException.
            return loadingCache.get(key);
        } catch (ExecutionException e) {
            log.error("Failed to create a circuit breaker for key: {}", key);
            throw new IllegalStateException(e);
        }
    }

    private CircuitBreakerOptions getCircuitBreakerOptions(K key) {
        return Optional.ofNullable(circuitBreakerOptionRetriever.apply(key))
                .orElse(defaultOptions);
    }

    @VisibleForTesting
    LoadingCache<K, CircuitBreaker> getCache() {
        return loadingCache;
    }

    private void initializeCircuitBreakerCache() {
        // When the number of breakers exceeds maxCircuitBreakerEntries, entries are evicted and
        // lose their state; the next get for such a key starts a fresh, closed breaker. A size of
        // zero evicts each breaker right after it is built.
        loadingCache = CacheBuilder.newBuilder()
                .maximumSize(maxCircuitBreakerEntries)
                .build(new CacheLoader<K, CircuitBreaker>() {
                    @Override
                    public CircuitBreaker load(K key) {
                        // The breaker is named by key.toString(), so keys must give distinct
                        // strings to tell breakers apart in logs and metrics.
                        CircuitBreaker circuitBreaker = CircuitBreaker
                                .create(key.toString(),
                                        vertx,
                                        getCircuitBreakerOptions(key))
                                .openHandler(v -> log.warn("Circuit Breaker transitioned to OPEN state for key: {}", key))
                                .halfOpenHandler(v -> log.warn("Circuit Breaker transitioned to HALF-OPEN state for key: {}", key))
                                .closeHandler(v -> log.info("Circuit Breaker transitioned to CLOSED state for key: {}", key));
                        if (fallbackFunction != null) {
                            circuitBreaker.fallback(fallbackFunction);
                        }

                        // Runs on the first load of each key, not in the constructor, so subclass
                        // fields are already set when customizeCircuitBreaker is called.
                        return customizeCircuitBreaker(circuitBreaker, key);
                    }
                });
    }

    /**
     * Override to provide custom attributes to the circuit breaker.
     *
     * @param circuitBreaker circuit breaker.
     * @param key            key for the circuit breaker.
     * @return circuit breaker with custom attributes.
     */
    protected CircuitBreaker customizeCircuitBreaker(CircuitBreaker circuitBreaker, K key) {
        return circuitBreaker;
    }
}
