/*
 * Tests how CacheService builds keys, converts ttls, retries failed calls and swallows failures,
 * using an in-memory provider whose failures can be scripted. A separate test runs the Redis
 * provider against a local server to check that an entry with a ttl under one second lives until
 * that ttl ends. Each service call is joined, and because the executor runs tasks on the calling
 * thread, all work is finished when the assertions run.
 */
package com.vmware.vidm.cache;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;

import com.vmware.vidm.cache.redis.RedisCacheProvider;
import com.vmware.vidm.cache.redis.RedisConfiguration;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.time.Duration;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.testng.annotations.Test;

public class CacheServiceTest {

    public static class Value extends CachedObject {
    }

    /** In-memory provider that remembers each entry's ttl (-1 for none) and can fail its first calls. */
    static class MapCacheProvider implements CacheProvider<Value> {
        final Map<String, Value> values = new HashMap<>();
        final Map<String, Long> ttls = new HashMap<>();
        /**
         * Counts down on every call; a call fails while the value before decrementing is still
         * positive.
         */
        final AtomicInteger failuresLeft = new AtomicInteger();
        final AtomicInteger calls = new AtomicInteger();

        @Override
        public CompletableFuture<Void> put(String key, Value value, long ttlInMillis) {
            return call(() -> {
                values.put(key, value);
                ttls.put(key, ttlInMillis);
                return null;
            });
        }

        @Override
        public CompletableFuture<Void> put(String key, Value value) {
            // -1 records a put made without a ttl, which is what the first test expects for a ttl
            // of 0.
            return put(key, value, -1L);
        }

        @Override
        public CompletableFuture<Optional<Value>> get(String key) {
            return call(() -> Optional.ofNullable(values.get(key)));
        }

        @Override
        public CompletableFuture<Void> remove(String key) {
            return call(() -> {
                values.remove(key);
                return null;
            });
        }

        private <T> CompletableFuture<T> call(java.util.function.Supplier<T> operation) {
            calls.incrementAndGet();
            // getAndDecrement checks the old value, so a value of 2 fails the first two calls and
            // lets the third through.
            if (failuresLeft.getAndDecrement() > 0) {
                return CompletableFuture.failedFuture(new IllegalStateException("down"));
            }
            return CompletableFuture.completedFuture(operation.get());
        }
    }

    private final MapCacheProvider provider = new MapCacheProvider();

    private CacheService<Value> service(int maxRetries) {
        // Runnable::run executes each task inline on the caller's thread, so the provider sees the
        // calls in order.
        return new CacheService<>(provider, "rules", maxRetries, 1, new ContextPassingExecutor(Runnable::run));
    }

    @Test
    public void entriesAreKeptUnderPrefixTenantAndKeyWithTtlInMillis() {
        Value value = new Value();

        service(0).save("acme", "k1", 30, value).join();
        service(0).save("acme", "k2", 0, value).join();

        // A ttl of 30 seconds is stored as 30_000 ms under "rules:acme:k1", and a ttl of 0 is
        // saved without a ttl, recorded as -1.
        assertEquals(provider.ttls, Map.of("rules:acme:k1", 30_000L, "rules:acme:k2", -1L));
        assertSame(service(0).get("acme", "k1").join().orElseThrow(), value);
        // A different tenant gives the key "rules:other:k1", which was never saved, so the result
        // is a miss.
        assertEquals(service(0).get("other", "k1").join(), Optional.empty());
    }

    @Test
    public void aFailingCallIsRetriedUpToMaxRetries() {
        Value value = new Value();
        provider.values.put("rules:acme:k", value);
        provider.failuresLeft.set(2);

        assertSame(service(2).get("acme", "k").join().orElseThrow(), value);
        // Two failed calls plus one successful retry make 3 provider calls.
        assertEquals(provider.calls.get(), 3);
    }

    @Test
    public void quietCallsTurnFailuresIntoAMissAndTheGivenValue() {
        Value value = new Value();
        provider.failuresLeft.set(Integer.MAX_VALUE);

        // With every call failing, getQuietly yields empty and saveQuietly still returns the value
        // it was given.
        assertEquals(service(0).getQuietly("acme", "k").join(), Optional.empty());
        assertSame(service(0).saveQuietly("acme", "k", 10, value).join(), value);
    }

    /** The Redis provider (on the local Redis server) keeps an entry put with a ttl under a second until the ttl ends. */
    @Test
    public void redisProviderKeepsAnEntryPutWithASubSecondTtl() throws Exception {
        RedisCacheProvider<Value> redis = new RedisCacheProvider<>(new RedisConfiguration("127.0.0.1", 6379, Duration.ofSeconds(5)),
                new ContextPassingExecutor(Runnable::run));
        try {
            String key = "cache-test-" + UUID.randomUUID();
            redis.put(key, new Value(), 800).get(5, TimeUnit.SECONDS);
            assertTrue(redis.get(key).get(5, TimeUnit.SECONDS).isPresent());
            // Sleeping 1.5 seconds outlasts the 800 ms ttl, so the entry must have expired.
            Thread.sleep(1_500);
            assertEquals(redis.get(key).get(5, TimeUnit.SECONDS), Optional.empty());
        } finally {
            // Closing in finally releases the Redis provider even when an assertion fails.
            redis.close();
        }
    }
}
