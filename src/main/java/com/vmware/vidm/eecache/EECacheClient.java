package com.vmware.vidm.eecache;

import com.amazonaws.xray.entities.Namespace;
import com.amazonaws.xray.entities.Subsegment;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.RetryCompletableFuture;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.tracing.IdmXRay;
import com.vmware.vidm.eecache.exception.DecodeException;
import com.vmware.vidm.eecache.exception.EncodeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple cache client that writes/reads JSON entries to/from a key-value cache store
 * through an {@link EECacheProvider}.
 */
@SuppressWarnings("unchecked")
public class EECacheClient {

    private static final Logger log = LoggerFactory.getLogger(EECacheClient.class);

    /**
     * Unknown JSON properties are ignored, so an entry written from a class with more fields still
     * decodes into one with fewer.
     */
    private static final ObjectMapper mapper =
        new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static final int DEFAULT_OP_TIMEOUT_MILLIS = 100;

    /**
     * For example, partition "users" and key "42" give the stored key "users#42".
     */
    public static final String KEY_PARTITIONING_PATTERN = "{partition}#{key}";
    public static final String KEY_SYSTEM_PROP_DELETE_RETRY_LIMIT = "eecache.client.delete.failure.retry.limit";
    public static final String KEY_SYSTEM_PROP_DELETE_RETRY_DELAY = "eecache.client.delete.failure.retry.delay.millis";

    private final String partition;
    private final EECacheProvider provider;

    /**
     * Number of retries for a failed DELETE. The delay below is in milliseconds and grows linearly
     * with each attempt.
     */
    private final int deleteOperationRetryLimit;
    private final int deleteOperationRetryDelay;

    /**
     * Each client instance, including every one made by forPartition, gets its own single-thread
     * pool. The pool is used only to schedule DELETE retries.
     */
    private final ContextPassingExecutor executor = Utils.createForkJoinExecutor("eecache-client-");

    /**
     * Defaults are a retry limit of 1 and a delay of 1000 ms. Unset or negative properties fall
     * back to these defaults, and a non-integer value throws.
     */
    public EECacheClient(String partition, EECacheProvider provider) {
        this(partition,
             provider,
             Utils.getIntProperty(KEY_SYSTEM_PROP_DELETE_RETRY_LIMIT, 1),
             Utils.getIntProperty(KEY_SYSTEM_PROP_DELETE_RETRY_DELAY, 1000));
    }

    public EECacheClient(String partition, EECacheProvider provider, final int deleteOperationRetryLimit,
                         final int deleteOperationRetryDelay) {
        // The partition prefixes every key, so a blank one would merge key spaces.
        if (StringUtils.isBlank(partition)) {
            throw new IllegalArgumentException("Partition key must be non-empty string.");
        }

        this.partition = partition;
        this.provider = provider;
        this.deleteOperationRetryDelay = deleteOperationRetryDelay;
        this.deleteOperationRetryLimit = deleteOperationRetryLimit;
        log.info("EEcache client initialized [Partition:{}, DeleteRetryLimit: {}, DeleteRetryDelay:{}]",
                 this.partition, this.deleteOperationRetryLimit, deleteOperationRetryDelay);
    }

    public int getDeleteOperationRetryLimit() {
        return this.deleteOperationRetryLimit;
    }

    public int getDeleteOperationRetryDelay() {
        return this.deleteOperationRetryDelay;
    }

    /**
     * The new client shares the provider and retry settings but has its own executor.
     */
    public EECacheClient forPartition(String partition) {
        return new EECacheClient(partition,
                                 this.provider,
                                 this.deleteOperationRetryLimit,
                                 this.deleteOperationRetryDelay);
    }

    /**
     * @Returns distributed cache partition
     */
    public String getPartition() {
        return partition;
    }

    /**
     * The keys stored in the cache are two dimensional. Each partition has its own key space
     * to avoid collisions.
     */
    public static String asPartitionedKey(String partition, String key) {
        return new KeyBuilder(KEY_PARTITIONING_PATTERN)
            .withVariable("partition", partition)
            .withVariable("key", key)
            .build();
    }

    /**
     * Tries to retrieve a value with a given key from a cache.
     */
    public <T> CompletableFuture<Optional<T>> get(@Nullable String key) {
        // The default decoder loads the class name recorded at SET time, so that class must be
        // loadable here.
        return get(key, EECacheClient::decodeValue);
    }

    /**
     * Tries to retrieve a value with a customized de-serialize function.
     */
    public <T> CompletableFuture<Optional<T>> get(@Nullable String key,
                                                  @Nonnull Function<InputStream, T> deserializer) {
        // Adapts a one-argument deserializer by ignoring the stored class name.
        return get(key, (stream, className) -> deserializer.apply(stream));
    }

    /**
     * Tries to retrieve a value with a customized de-serialize function that also receives
     * the class name stored with the entry.
     */
    public <T> CompletableFuture<Optional<T>> get(@Nullable String key,
                                                  @Nonnull BiFunction<InputStream, String, T> deserializer) {
        // A null key is a miss and never reaches the provider.
        if (key == null) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        String partitionedKey = asPartitionedKey(this.partition, key);

        // An uninitialized provider is treated as a miss, not a failure.
        if (!this.provider.isInitialized()) {
            log.debug("EECacheProvider not initialized, skipping GET [Key:{}]", partitionedKey);
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // Values are stored as strings and re-encoded as UTF-8 bytes for the deserializer. A
        // deserializer exception fails the returned future. For tracing, only a hit counts as
        // success.
        return withTracing(partitionedKey,
            "GET",
            () -> this.provider
                .get(partitionedKey)
                .thenApply(optionalEntry -> optionalEntry.map(entry -> deserializer.apply(new ByteArrayInputStream(entry.getValue()
                        .getBytes(StandardCharsets.UTF_8)),
                                                                                          entry.getClassName()))),
            Optional::isPresent);
    }

    /**
     * Blocking version of the get() method, @see get(String).
     */
    public <T> Optional<T> getNow(@Nullable String key) {
        return CompletableFutures.block(get(key));
    }

    /**
     * Quietly tries to retrieve a value with a given key from a cache.
     *
     * A failed GET operation will return an empty option and not complete
     * exceptionally.
     */
    public <T> CompletableFuture<Optional<T>> getQuietly(@Nullable String key) {
        CompletableFuture<Optional<T>> future = get(key);
        // Any failure, including a decode error, becomes an empty Optional.
        return future.exceptionally(e -> logException(key, e));
    }

    /**
     * Quietly tries to retrieve a value with a given key from a cache. Takes in
     * a custom de-serialize function.
     *
     * A failed GET operation will return an empty option and not complete
     * exceptionally.
     */
    public <T> CompletableFuture<Optional<T>> getQuietly(@Nullable String key,
                                                         @Nonnull Function<InputStream, T> deserializer) {
        CompletableFuture<Optional<T>> future = get(key, deserializer);
        return future.exceptionally(e -> logException(key, e));
    }

    /**
     * Blocking version of the getQuietly() method, @see getQuietly(String)
     */
    public <T> Optional<T> getQuietlyNow(@Nullable String key) {
        return CompletableFutures.block(getQuietly(key));
    }

    /**
     * Tries to write a value to a cache for a period of time.
     */
    public <T> CompletableFuture<Boolean> set(@Nullable String key, int ttlSeconds, @Nullable T value) {
        return set(key, ttlSeconds, value, EECacheClient::encode);
    }

    /**
     * Tries to write a value with a customized serialize function.
     */
    public <T> CompletableFuture<Boolean> set(@Nullable String key,
                                              int ttlSeconds,
                                              @Nullable T value,
                                              @Nonnull Function<T, String> serializer) {
        // Nothing is written for a null key or value.
        if (key == null || value == null) {
            return CompletableFuture.completedFuture(false);
        }

        String partitionedKey = asPartitionedKey(this.partition, key);

        if (!this.provider.isInitialized()) {
            log.debug("Provider not initialized, skipping SET [Key:{}]", partitionedKey);
            return CompletableFuture.completedFuture(false);
        }

        // The entry records the value's runtime class, which the default GET uses to decode. A
        // serializer exception here is turned into a failed future by withTracing. A null result
        // counts as failure.
        return withTracing(partitionedKey,
            "PUT",
            () -> this.provider.set(partitionedKey,
                                    ttlSeconds,
                                    new EECacheEntry(partitionedKey, value.getClass().getName(), serializer.apply(value))),
            Function.identity());
    }

    /**
     * Blocking version of the set() method, @see set(String, int, Serializable).
     */
    public <T extends Serializable> boolean setNow(@Nullable String key, int ttlSeconds, @Nullable T value) {
        return CompletableFutures.block(set(key, ttlSeconds, value));
    }

    /**
     * Quietly tries to write a value to a cache for a period of time.
     *
     * A failed SET operation will return false and not complete exceptionally.
     */
    public <T> CompletableFuture<Boolean> setQuietly(@Nullable String key,
                                                     int ttlSeconds,
                                                     @Nullable T value) {
        // Only exceptional completion is mapped. A false result from the provider passes through
        // unchanged.
        return set(key, ttlSeconds, value)
            .exceptionally(e -> {
                if (log.isDebugEnabled()) {
                    log.warn("Failed to set [Partition:{}][Key:{}]", partition, key, e);
                } else {
                    log.warn("Failed to set [Partition:{}][Key:{}]", partition, key);
                }
                return Boolean.FALSE; // do not fail request path, assume SET operation has failed
            });
    }

    /**
     * Blocking version of the setQuietly() method, @see setQuietly(String, int, Object).
     */
    public <T extends Serializable> boolean setQuietlyNow(@Nullable String key,
                                                          int ttlSeconds,
                                                          @Nullable T value) {
        return CompletableFutures.block(setQuietly(key, ttlSeconds, value));
    }

    /**
     * Tries to delete an entry by key from a cache store.
     */
    public CompletableFuture<Boolean> delete(@Nullable String key) {
        if (key == null) {
            return CompletableFuture.completedFuture(false);
        }

        String partitionedKey = asPartitionedKey(this.partition, key);

        if (!this.provider.isInitialized()) {
            log.debug("EECacheProvider not initialized, skipping DEL [Key:{}]", partitionedKey);
            return CompletableFuture.completedFuture(false);
        }

        // Each attempt is traced separately because withTracing runs inside the supplier. Attempt
        // n waits n times the delay: with 1000 ms that is 1000, then 2000.
        return RetryCompletableFuture.retryFuture(() ->
            withTracing(partitionedKey,
                "DELETE",
                () -> this.provider.delete(partitionedKey),
                Function.identity()),
            deleteOperationRetryLimit,
            retryAttempt -> (retryAttempt * this.deleteOperationRetryDelay),
            executor);
    }

    /**
     * Blocking version of the delete() method, @see delete(String).
     */
    public boolean deleteNow(@Nullable String key) {
        return CompletableFutures.block(delete(key));
    }

    /**
     * Quietly tries to delete an entry by key from a cache store.
     */
    public CompletableFuture<Boolean> deleteQuietly(@Nullable String key) {
        return delete(key)
            .exceptionally(e -> {
                if (log.isDebugEnabled()) {
                    log.warn("Failed to delete [Partition:{}][Key:{}]", partition, key, e);
                } else {
                    log.warn("Failed to delete [Partition:{}][Key:{}]", partition, key);
                }
                return Boolean.FALSE; // do not fail request path, assume DELETE operation has failed
            });
    }

    /**
     * Blocking version of the deleteQuietly() method, @see deleteQuietly(String).
     */
    public boolean deleteQuietlyNow(@Nullable String key) {
        return CompletableFutures.block(deleteQuietly(key));
    }

    /**
     * Reflects provider initialization only, not a live connection check.
     */
    public boolean isConnected() {
        return this.provider.isInitialized();
    }

    /**
     * Jackson processing errors are IOExceptions and end up wrapped here.
     */
    private static String encode(Object obj) throws EncodeException {
        try {
            return mapper.writeValueAsString(obj);
        } catch (IOException e) {
            log.error("Failed to encode as JSON", e);
            throw new EncodeException("Failed to encode as JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Decode the value
     *
     * @param          <T> the type of object to be decoded.
     * @param          in the inputstream
     * @param          className
     * @return the decoded object.
     * @throws DecodeException if decoding fails
     */
    private static <T> T decodeValue(InputStream in, String className) throws DecodeException {
        try {
            // DecodeException must be unchecked because this method is used as a BiFunction. Any
            // exception, including ClassNotFoundException, is wrapped. The cast is unchecked, so a
            // wrong type surfaces at the caller.
            return (T) mapper.readValue(in, Class.forName(className));
        } catch (Exception e) {
            log.error("Failed to decode", e);
            throw new DecodeException("Failed to decode: " + e.getMessage(), e);
        }
    }

    /**
     * Logs the exception, with the stack trace only when debug logging is enabled.
     *
     * @param          <T> the type of object to be decoded.
     * @param          key cache key
     * @param          e the exception thrown.
     * @return the empty result.
     */
    private <T> Optional<T> logException(String key, Throwable e) {
        if (log.isDebugEnabled()) {
            log.warn("Failed to get [Partition:{}][Key:{}]", partition, key, e);
        } else {
            // Without debug logging, only the cleansed top exception is logged, to keep log lines
            // short.
            log.warn("Failed to get [Partition:{}][Key:{} {}]",
                     partition,
                     key,
                     ExceptionUtils.cleanseTop(e).toString());
        }
        return Optional.empty(); // do not fail request path, assume GET operation has failed
    }

    private <T> CompletableFuture<T> withTracing(String key,
                                                 String operation,
                                                 Supplier<CompletableFuture<T>> supplier,
                                                 Function<T, Boolean> successChecker) {
        // The subsegment is absent when the request is not traced; the annotation steps below are
        // then skipped.
        Optional<Subsegment> optionalSubsegment = IdmXRay.getInstance().beginSubsegment("eecache");
        optionalSubsegment.ifPresent(subsegment -> {
            subsegment.setNamespace(Namespace.REMOTE.toString());
            Map<String, String> requestInformation = new HashMap<>();
            requestInformation.put("url", new StringBuilder(this.provider.getName()).append("://").append(key).toString());
            requestInformation.put("method", operation);
            subsegment.putHttp("request", requestInformation);
        });
        long start = System.currentTimeMillis();
        CompletableFuture<T> future = null;
        try {
            // A supplier that throws synchronously becomes a failed future, so the completion step
            // below still runs and closes the subsegment.
            future = supplier.get();
        } catch (RuntimeException e) {
            future = CompletableFutures.failed(e);
        }
        // whenComplete keeps the original result or exception, so tracing never changes the
        // outcome.
        return future.whenComplete((result, exception) -> {
            long end = System.currentTimeMillis();
            // A null result, as on exceptional completion, counts as failure.
            boolean isSuccess = Optional.ofNullable(result).map(successChecker).orElse(false);
            if (log.isDebugEnabled()) {
                log.debug("EECache {} [Key:{}][isSuccess:{}][Duration:{}]",
                          operation,
                          key,
                          isSuccess,
                          StringUtils.leftPad(String.valueOf((end - start)), 4, '0'));
            }
            Optional.ofNullable(exception).ifPresent(IdmXRay.getInstance()::addException);
            optionalSubsegment.ifPresent(subsegment -> subsegment.putAnnotation("success", isSuccess));
            if (IdmXRay.getInstance().hasSampledSegment()) {
                IdmXRay.getInstance().endSubsegment();
            }
        });
    }
}
