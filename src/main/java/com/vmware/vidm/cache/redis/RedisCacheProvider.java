/*
 * Stores and reads cache values in Redis by passing each call to a RedisAsyncCommandsWrapper,
 * which owns the connection and its recovery. Each public operation first checks synchronously
 * that the wrapper is initialized and that the key, and the value for puts, are non-null. It then
 * runs the wrapper call inside withTracing, which opens an X-Ray subsegment and ends it once,
 * either when the supplier throws or when the returned future completes. For puts, putInternal
 * turns the Redis reply into plain completion or a CacheConnectionException.
 */
package com.vmware.vidm.cache.redis;

import com.amazonaws.xray.entities.Namespace;
import com.amazonaws.xray.entities.Subsegment;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.cache.CacheConnectionException;
import com.vmware.vidm.cache.CacheProvider;
import com.vmware.vidm.cache.CachedObject;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.tracing.IdmXRay;

import io.lettuce.core.SetArgs;
import io.lettuce.core.codec.RedisCodec;

import jakarta.annotation.PreDestroy;

import java.io.Serializable;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CacheProvider that stores data in a redis server.
 */
public class RedisCacheProvider<V extends CachedObject> implements CacheProvider<V> {

    private static final Logger log = LoggerFactory.getLogger(RedisCacheProvider.class);
    /**
     * The reply Redis gives to a successful SET, which putInternal compares each write result
     * against.
     */
    private static final String RESPONSE_OK = "OK";

    private final RedisConfiguration redisConfiguration;

    /**
     * Declared with a raw type, so the wrapper's futures are assigned to the typed futures here
     * without compile-time checks on their element types.
     */
    private final RedisAsyncCommandsWrapper redisAsyncCommandsWrapper;

    public RedisCacheProvider(
            RedisConfiguration redisConfiguration,
            ContextPassingExecutor executor) {
        // The wrapper is built, and attempts to connect, before the delegated constructor
        // validates the configuration.
        this(redisConfiguration,
                new RedisAsyncCommandsWrapper(redisConfiguration, new JsonObjectRedisCodec(), executor));
    }

    /**
     * Same as the first constructor, but the caller chooses the codec instead of
     * JsonObjectRedisCodec.
     */
    public RedisCacheProvider(
            RedisConfiguration redisConfiguration,
            RedisCodec<String, CachedObject> codec,
            ContextPassingExecutor executor) {
        this(redisConfiguration, new RedisAsyncCommandsWrapper(redisConfiguration, codec, executor));
    }

    @VisibleForTesting
    protected RedisCacheProvider(RedisConfiguration redisConfiguration,
                                 RedisAsyncCommandsWrapper redisAsyncCommandsWrapper) {
        log.info("Initializing the RedisCacheProvider, connect to {}:{}", redisConfiguration.getHost(), redisConfiguration.getPort());
        // Every public constructor ends here, so no provider exists with a blank host or an
        // out-of-range port.
        validateRedisConfiguration(redisConfiguration);
        this.redisConfiguration = redisConfiguration;
        this.redisAsyncCommandsWrapper = redisAsyncCommandsWrapper;
    }

    @Override
    public CompletableFuture<Void> put(String key, V value, long ttlInMillis) throws IllegalArgumentException {
        // The initialization check runs before the null checks, so an unconnected cache throws
        // CacheConnectionException even for a null key. Both failures are thrown to the caller
        // directly, not through the future.
        checkInitialization();
        checkNotNull(key, value);
        log.debug("Adding the key {} to the cache with the ttl {} millis.", key, ttlInMillis);
        // The wrapper call runs inside the supplier, so a synchronous throw still ends the tracing
        // subsegment.
        return withTracing(key, "PUT", () -> putInternal(redisAsyncCommandsWrapper.set(key, value, getExpiration(ttlInMillis)), key));
    }

    @Override
    public CompletableFuture<Void> put(String key, V value) throws IllegalArgumentException {
        checkInitialization();
        checkNotNull(key, value);
        log.debug("Adding the key {} to the cache.", key);
        return withTracing(key, "PUT", () -> putInternal(redisAsyncCommandsWrapper.set(key, value), key));
    }

    @Override
    public CompletableFuture<Optional<V>> get(String key) {
        checkInitialization();
        checkNotNull(key);
        log.debug("Looking for key {} ", key);
        // The wrapper already turns a missing key into Optional.empty(), so the future is passed
        // on unchanged apart from tracing.
        return withTracing(key, "GET", () -> redisAsyncCommandsWrapper.get(key));
    }

    @Override
    public CompletableFuture<Void> remove(String key) {
        checkInitialization();
        checkNotNull(key);
        log.debug("Removing the key {} with the specified value.", key);
        return withTracing(key, "DELETE", () -> {
            // Redis DEL replies with the number of keys removed, so a missing key gives 0. This is
            // only logged and does not fail the future.
            CompletableFuture<Long> removeFuture = redisAsyncCommandsWrapper.del(key);

            return removeFuture.thenAccept(returnValue ->
                    log.debug("Removing the key {}. Return response: {}.", key, returnValue)
            );
        });
    }

    @Override
    @PreDestroy
    public void close() {
        // After this the wrapper reports not initialized, so every later call fails in
        // checkInitialization with CacheConnectionException. @PreDestroy lets the container run it
        // at shutdown.
        redisAsyncCommandsWrapper.close();
    }

    @Override
    public boolean isInitialized() {
        return redisAsyncCommandsWrapper.isInitialized();
    }

    @VisibleForTesting
    protected RedisAsyncCommandsWrapper getRedisAsyncCommandsWrapper() {
        return this.redisAsyncCommandsWrapper;
    }

    private void validateRedisConfiguration(RedisConfiguration redisConfiguration) {
        log.debug("Validating the Redis configuration before creating the Redis client. The configuration used is {}.",
                redisConfiguration);
        // isBlank rejects a null host, an empty host and a host made only of whitespace.
        if (StringUtils.isBlank(redisConfiguration.getHost())) {
            throw new IllegalArgumentException("Empty Redis server hostname.");
        }

        // Ports 0 through 65535 are accepted, including 0.
        if (redisConfiguration.getPort() < 0 || redisConfiguration.getPort() > 65_535) {
            throw new IllegalArgumentException("Invalid port number " + redisConfiguration.getPort());
        }
    }

    private SetArgs getExpiration(long ttlInMillis) {
        // The TTL is passed to the server in milliseconds, without truncation.
        return SetArgs.Builder.px(ttlInMillis);
    }

    private void checkNotNull(Serializable key) {
        if (key == null) {
            log.warn("Trying to save the key as null. It is not allowed.");
            throw new IllegalArgumentException("Key cannot be null");
        }
    }

    private void checkNotNull(String key, CachedObject value) {
        checkNotNull(key);
        if (value == null) {
            log.warn("Trying to save the value as null. It is not allowed.");
            throw new IllegalArgumentException("Value cannot be null");
        }
    }

    private void checkInitialization() {
        // This duplicates the wrapper's own check, but it runs here before withTracing, so a
        // rejected call never opens a subsegment.
        if (!redisAsyncCommandsWrapper.isInitialized()) {
            throw new CacheConnectionException(new IllegalStateException("Cache initialization is not successful. The operation cannot be performed."));
        }
    }

    private CompletableFuture<Void> putInternal(CompletableFuture<String> future, Serializable key) {
        return future
                .exceptionally(ex -> {
                    log.error("Some error happened while saving the key {} to the cache.", key, ex);
                    throw new CacheConnectionException(ex);
                })
                .thenAccept(result -> {
                    // Any reply other than "OK", including null, is treated as a failed write.
                    if (RESPONSE_OK.equals(result)) {
                        log.debug("Successfully added key {} to the cache.", key);
                    } else {
                        log.error("Failed to add the key {} ", key);
                        throw new CacheConnectionException();
                    }
                });
    }

    /**
     * Every path through this method ends the subsegment exactly once: the catch below handles a
     * synchronous throw, and whenComplete handles completion either way.
     */
    private <T> CompletableFuture<T> withTracing(
            final String key,
            final String operation,
            final Supplier<CompletableFuture<T>> supplier) {

        Optional<Subsegment> optionalSubsegment = IdmXRay.getInstance()
                .beginSubsegment(
                        String.format("Redis##%s", redisConfiguration.getHost()),
                        Namespace.REMOTE.toString()
                );

        // Set endpoint information to the subsegment.
        optionalSubsegment.ifPresent(subsegment -> {
            String endpoint = String.format(
                    "redis://%s:%d/%s",
                    redisConfiguration.getHost(),
                    redisConfiguration.getPort(),
                    key
            );
            IdmXRay.getInstance().putHttp(endpoint, operation, Optional.empty());
        });

        // The duration covers both starting the command and the completion of its future.
        long start = System.currentTimeMillis();
        CompletableFuture<T> future;
        try {
            // A RuntimeException from the supplier, such as the wrapper's CacheConnectionException
            // for a synchronous failure, is recorded and then rethrown as is.
            future = supplier.get();
        } catch (RuntimeException exception) {
            endSubsegment(key, operation, start, exception);
            throw exception;
        }

        // whenComplete keeps the original result or exception. The subsegment ends on whichever
        // thread completes the future.
        return future.whenComplete((result, exception) -> {
            endSubsegment(key, operation, start, exception);
        });
    }

    private void endSubsegment(
            final String key,
            final String operation,
            final long start,
            Throwable exception) {

        // Wall-clock milliseconds: a start of 1000 and an end of 1250 log a duration of 250ms.
        long end = System.currentTimeMillis();

        log.debug("Redis-Cache {} [Host:{}][Key:{}][isSuccess:{}][Duration:{}ms]",
                operation,
                redisConfiguration.getHost(),
                key,
                (exception == null),
                (end - start));

        // The exception is unwrapped with cleanseTop before it is recorded, and success records
        // nothing.
        Optional.ofNullable(exception).map(ExceptionUtils::cleanseTop).ifPresent(IdmXRay.getInstance()::addException);

        // This is called whether or not beginSubsegment returned a subsegment.
        IdmXRay.getInstance().endSubsegment();
    }
}
