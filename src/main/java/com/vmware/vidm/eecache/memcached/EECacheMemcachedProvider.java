/*
 * Memcached-backed cache provider built on the spymemcached client. init probes the configured
 * endpoints and creates one shared client. get, set and delete each send an asynchronous command
 * whose completion listener fills a CompletableFuture. Keys are replaced by their SHA-256 hex
 * digest, and reads compare the key stored inside the entry to detect collisions. Each operation
 * also schedules a delayed check that fails its future with OperationTimeoutException, so
 * whichever comes first, the reply or the timeout, decides the result.
 */
package com.vmware.vidm.eecache.memcached;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.DelayedExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.tracing.IdmXRay;
import com.vmware.vidm.eecache.EECacheEntry;
import com.vmware.vidm.eecache.EECacheProvider;
import com.vmware.vidm.eecache.Utils;
import com.vmware.vidm.eecache.exception.OperationTimeoutException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.channels.SocketChannel;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.spy.memcached.ConnectionObserver;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.MemcachedClientIF;
import net.spy.memcached.internal.GetFuture;
import net.spy.memcached.internal.OperationFuture;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EECacheMemcachedProvider implements EECacheProvider {

    /**
     * How long complete may block on a spymemcached future; it is only called from a completion
     * listener, so the result is normally available at once.
     */
    public static final int FUTURE_BLOCKING_TIMEOUT_MILLIS = 1;
    public static final String NAME = "memcached";

    private static final Logger log = LoggerFactory.getLogger(EECacheMemcachedProvider.class);

    private final List<URI> endpoints;
    private final int operationTimeoutInMillis;

    private MemcachedClient client;
    /**
     * Read when each connection event fires, so a listener set after init still receives later
     * events; empty means events are only logged.
     */
    private Optional<ConnectionListener> listener;

    private final ContextPassingExecutor executor;
    private final ContextPassingExecutor futureTimeoutExecutor;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public List<URI> getEndpoints() {
        return endpoints;
    }

    @Override
    public int getOperationTimeoutInMillis() {
        return operationTimeoutInMillis;
    }

    public EECacheMemcachedProvider(
            int operationTimeoutInMillis,
            List<URI> endpoints) {

        this.endpoints = Collections.unmodifiableList(new ArrayList<>(endpoints));
        // A non-positive timeout falls back to 100 ms, e.g. 0 or -5 becomes 100, though the log
        // line below prints the raw argument.
        this.operationTimeoutInMillis = operationTimeoutInMillis <= 0 ? 100 : operationTimeoutInMillis;

        executor = Utils.createForkJoinExecutor("eecache-memcached-");
        // Wraps executor with the operation timeout as its delay; executeAndComplete submits its
        // per-request timeout check here.
        futureTimeoutExecutor = new ContextPassingExecutor(new DelayedExecutor(this.operationTimeoutInMillis, TimeUnit.MILLISECONDS, executor));

        listener = Optional.empty();

        log.info("Constructed :  [Timeout:{}, EndPoints: {}, ]", operationTimeoutInMillis, StringUtils.join(endpoints, ','));
    }

    @Override
    public void setConnectionListener(ConnectionListener listener) {
        this.listener = Optional.ofNullable(listener);
    }

    @Override
    public boolean isInitialized() {
        return client != null;
    }

    @Override
    public void destroy() {
        // Reads the field once so the check and shutdown act on the same client; clearing it lets
        // a later init build a fresh one.
        MemcachedClientIF client = this.client;
        if (client != null) {
            client.shutdown();
            this.client = null;
        }
    }

    @Override
    public synchronized void init() {
        // Further calls are no-ops once a client exists; if no endpoint was reachable the field
        // stays null and init can be called again.
        if (client != null) {
            return;
        }

        List<InetSocketAddress> addresses = endpoints.stream()
                .map(uri -> new InetSocketAddress(uri.getHost(), uri.getPort()))
                .collect(Collectors.toList());

        try {
            // Only create the client when at least one endpoint accepts a connection.
            if (addresses.stream().anyMatch(this::isReachable)) {
                client = instantiateMemcachedClient(addresses);
                client.getConnection().addObserver(new ConnectionObserver() {
                    public void connectionLost(SocketAddress sa) {
                        log.info("Connection Lost : {}", sa);
                        listener.ifPresent(ConnectionListener::disconnected);
                    }

                    public void connectionEstablished(SocketAddress sa, int reconnectCount) {
                        log.info("Connection Established : [Reconnect count : {}] - ", reconnectCount, sa);
                        listener.ifPresent(ConnectionListener::connected);
                    }
                });
            }
            if (client != null) {
                log.info("Connected:  [Timeout:{}, EndPoints: {}, ]", operationTimeoutInMillis, StringUtils.join(addresses, ','));
            }
        } catch (Exception e) {
            log.warn("Failed to instantiate MemcachedClient - [Endpoints:{}] {}", StringUtils.join(addresses, ','), String.valueOf(e));
        }
    }

    @VisibleForTesting
    protected MemcachedClient instantiateMemcachedClient(List<InetSocketAddress> addresses)
            throws IOException {
        return new MemcachedClient(addresses);
    }

    @VisibleForTesting
    protected boolean isReachable(InetSocketAddress address) {
        // Blocking TCP connect as a probe; try-with-resources closes the socket either way, and
        // any exception, including an unresolved host, counts as unreachable.
        try (SocketChannel channel = SocketChannel.open()) {
            channel.connect(address);
            log.info("Passed connectivity check - [Host:{}][Port:{}]", address.getHostString(), address.getPort());
            return true;
        } catch (Exception e) {
            log.warn("Failed connectivity check - [Host:{}][Port:{}]", address.getHostString(), address.getPort(), String.valueOf(e));
            return false;
        }
    }

    @Override
    public CompletableFuture<Optional<EECacheEntry>> get(String key) {
        // A SHA-256 hex digest is always 64 characters without spaces, within memcached's key
        // length and character rules for any original key.
        String hashKey = hash(key);
        // Requires a successful init: the lambda dereferences client, so before init or after
        // destroy this call throws instead of returning a failed future.
        return executeAndComplete(completableFuture -> client.asyncGet(hashKey)
                .addListener(future -> complete(completableFuture, (GetFuture<EECacheEntry>) future)))
                        .<EECacheEntry> thenApplyAsync(value -> {
                            // A null value means the server has no entry for the hashed key and
                            // becomes Optional.empty.
                            if (value == null) {
                                return null;
                            }
                            try {
                                EECacheEntry casted = (EECacheEntry) value;
                                if (Objects.equals(casted.getKey(), key)) {
                                    return casted;
                                }
                                // Different keys can map to the same hash; a mismatch is treated as a miss.
                                IdmXRay.getInstance().addException(new RuntimeException("Key collision detected : " + casted.getKey()));
                                log.info(
                                        "Key collision detected, returning null. [ExpectedKey:{}] [ActualKey: {}] - {}",
                                        key, casted.getKey(), hashKey);

                                return null;
                            } catch (ClassCastException e) {
                                IdmXRay.getInstance().addException(e);
                                log.error("Failed to cast Memcached value to EECacheEntry, returning null : {}", key);
                                return null;
                            }
                        }, executor)
                        .thenApply(Optional::ofNullable);
    }

    @Override
    public CompletableFuture<Boolean> set(String key, int ttlSeconds, EECacheEntry entry) {
        // Completes with spymemcached's Boolean set result; the entry keeps the original key,
        // which get uses for its collision check.
        return executeAndComplete(completableFuture -> client
                .set(hash(key), asEpochSeconds(ttlSeconds), entry)
                .addListener(future -> complete(completableFuture, (OperationFuture<Boolean>) future)));
    }

    /**
     * Turns the relative TTL into an absolute Unix time, a form memcached accepts for any
     * expiration; e.g. ttlSeconds 60 at current epoch second T sends T + 60.
     */
    private int asEpochSeconds(int ttlSeconds) {
        return (int) Clock.systemUTC().instant().plusSeconds(ttlSeconds).getEpochSecond();
    }

    @Override
    public CompletableFuture<Boolean> delete(String key) {
        return executeAndComplete(completableFuture -> client.delete(hash(key))
                .addListener(future -> complete(completableFuture, (OperationFuture<Boolean>) future)));
    }

    private static String hash(String key) {
        return DigestUtils.sha256Hex(key);
    }

    /**
     * Maps failures: interruption becomes CancellationException, exceeding the 1 ms wait becomes
     * OperationTimeoutException, and anything else, including a failed operation's
     * ExecutionException, is wrapped in RuntimeException.
     */
    private <T> void complete(CompletableFuture<T> resultFuture, Future<?> memcachedFuture) {
        try {
            // The unchecked cast relies on callers pairing T with the future's type: Boolean for
            // set and delete, the entry for get.
            resultFuture.complete((T) memcachedFuture.get(FUTURE_BLOCKING_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS));
        } catch (InterruptedException exception) {
            resultFuture.completeExceptionally(new CancellationException(exception.getMessage()));
        } catch (TimeoutException exception) {
            resultFuture.completeExceptionally(new OperationTimeoutException("Operation timed out.", exception));
        } catch (Exception exception) {
            resultFuture.completeExceptionally(new RuntimeException(ExceptionUtils.cleanseTop(exception)));
        }
    }

    private <T> CompletableFuture<T> executeAndComplete(Consumer<CompletableFuture<T>> memcachedInvocation) {
        CompletableFuture<T> resultFuture = new CompletableFuture<>();
        // Starts the memcached call; only the first completion of resultFuture counts, so a reply
        // after the timeout fired is ignored, and vice versa.
        memcachedInvocation.accept(resultFuture);

        // After the operation timeout, fail the future if it has not been completed yet,
        // so callers waiting on it are not left hanging.
        CompletableFuture.runAsync(() -> {
            // E.g. with the default 100 ms timeout, a reply at 40 ms has already completed the
            // future and this check does nothing.
            if (!resultFuture.isDone()) {
                resultFuture.completeExceptionally(
                        new OperationTimeoutException(
                                "Operation timed out in " + operationTimeoutInMillis + "millis."));
            }
        }, futureTimeoutExecutor);

        return CompletableFutures.withContext(resultFuture, executor);
    }
}
