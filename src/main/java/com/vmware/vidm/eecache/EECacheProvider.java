package com.vmware.vidm.eecache;

import com.vmware.vidm.common.async.RetryCompletableFuture;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Generic interface for key-value cache stores.
 */
public interface EECacheProvider {

    int DEFAULT_OP_TIMEOUT_MILLIS = 100;

    List<URI> getEndpoints();

    /**
     * @Returns cache store service name
     */
    String getName();

    int getOperationTimeoutInMillis();

    /**
     * Init is retried effectively forever, until isInitialized is true, whether or not init threw.
     * Attempts 1–5 wait interval·2^(n−1), later ones 30·interval. With 100 ms that is 100, 200,
     * 400, 800, 1600, then 3000 each.
     */
    default CompletableFuture<Void> initWithRetries(long intervalMillis, Executor executor) {
        return RetryCompletableFuture.retryFuture(
            () -> CompletableFuture.runAsync(this::init, executor),
            Integer.MAX_VALUE,
            // Retry delay function
            retryAttempt -> intervalMillis * (retryAttempt > 5
                    ? 30
                    : (int) Math.pow(2, retryAttempt - 1)),
            // Predicate for retrying
            (result, exception) -> !this.isInitialized(),
            executor);
    }

    /**
     * Initializes the provider.
     * In some cases it establishes the connection.
     */
    void init();

    /**
     * Destroys provider and finishes all opened connections/sessions/channels.
     */
    void destroy();

    /**
     * @return TRUE if provider is initialized and ready to send requests and handle responses
     */
    boolean isInitialized();

    /**
     * Performs async GET operation for key in Cache Store.
     *
     * @param    key     Key to GET
     * @return          Future with Optional value
     */
    CompletableFuture<Optional<EECacheEntry>> get(String key);

    /**
     * Performs async SET operation for entry in Cache Store.
     *
     * @param  key         Key to SET
     * @param  ttlSeconds  TTL for entry
     * @param  entry       Entry to store
     * @return             Future with True if successful
     */
    CompletableFuture<Boolean> set(String key, int ttlSeconds, EECacheEntry entry);

    /**
     * Performs async DELETE operation for key in Cache Store.
     *
     * @param    key     Key to DEL
     * @return          Future with True if successful
     */
    CompletableFuture<Boolean> delete(String key);

    /**
     * Register connection listener.
     * If connection established/lost all listeners will be notified.
     *
     * @param listener listener to notify
     */
    void setConnectionListener(ConnectionListener listener);

    /**
     * Define callback method for connection state notification.
     */
    interface ConnectionListener {

        void connected();

        void disconnected();
    }

}
