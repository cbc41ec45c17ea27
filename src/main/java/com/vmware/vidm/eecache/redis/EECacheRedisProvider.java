/*
 * Redis-backed cache provider built on Lettuce, serving either a single server or a cluster
 * through one code path. The constructor picks a helper for the chosen mode. init uses that helper
 * to create the client, apply options and timeouts, open one connection and obtain its
 * asynchronous commands, storing all three only when every step succeeds. get, set and delete
 * issue those commands with the caller's key unchanged and map the Redis replies to Optional or
 * Boolean results. Values travel as JSON through a UTF-8 codec, and connection events are
 * forwarded to an optional ConnectionListener.
 */
package com.vmware.vidm.eecache.redis;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.eecache.EECacheEntry;
import com.vmware.vidm.eecache.EECacheProvider;
import com.vmware.vidm.eecache.Utils;

import io.lettuce.core.AbstractRedisClient;
import io.lettuce.core.ClientOptions;
import io.lettuce.core.RedisChannelHandler;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisConnectionStateListener;
import io.lettuce.core.RedisFuture;
import io.lettuce.core.RedisURI;
import io.lettuce.core.SetArgs;
import io.lettuce.core.api.StatefulConnection;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.async.RedisAsyncCommands;
import io.lettuce.core.cluster.ClusterClientOptions;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.cluster.api.async.RedisClusterAsyncCommands;
import io.lettuce.core.codec.RedisCodec;
import io.vertx.core.json.Json;

import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EECacheRedisProvider implements EECacheProvider {

    private static final Logger log = LoggerFactory.getLogger(EECacheRedisProvider.class);
    /**
     * The status reply Redis sends for a successful SET; set compares the reply against it to
     * produce its Boolean.
     */
    static final String SUCCESS = "OK";

    /**
     * Used as given for both the client default timeout and the command timeout, with no fallback
     * for zero or negative values.
     */
    private final int operationTimeoutInMillis;
    private final boolean isSslHostVerificationEnabled;
    private final List<RedisURI> endpoints;

    /**
     * client, connection and commands are assigned together by init and cleared together by
     * destroy; a null client means not initialized.
     */
    private AbstractRedisClient client;
    private StatefulConnection<String, EECacheEntry> connection;
    private RedisClusterAsyncCommands<String, EECacheEntry> commands;

    private AbstractRedisClientHelper clientHelper;
    private Optional<ConnectionListener> listener;

    private final ContextPassingExecutor executor = Utils.createForkJoinExecutor("eecache-redis-");

    public EECacheRedisProvider(
            int operationTimeoutInMillis,
            List<URI> endpoints,
            boolean isSslHostVerificationEnabled,
            boolean isClustered) {
        // isClustered chooses the cluster helper, which accepts several seed endpoints, or the
        // standalone helper, which accepts exactly one.
        this(operationTimeoutInMillis, endpoints, isSslHostVerificationEnabled,
                isClustered ? new RedisClusterClientHelper() : new RedisClientHelper());
    }

    @VisibleForTesting
    EECacheRedisProvider(
            int operationTimeoutInMillis,
            List<URI> endpoints,
            boolean isSslHostVerificationEnabled,
            AbstractRedisClientHelper clientHelper) {
        this.operationTimeoutInMillis = operationTimeoutInMillis;
        // Must be assigned before the endpoints are mapped, because asRedisUri reads it; in the
        // other order every URI would get verifyPeer false.
        this.isSslHostVerificationEnabled = isSslHostVerificationEnabled;
        this.endpoints = endpoints.stream().map(this::asRedisUri).collect(Collectors.toList());
        this.clientHelper = clientHelper;
        this.listener = Optional.empty();

        log.info("Constructed: [Timeout: {}, EndPoints: {}]", operationTimeoutInMillis, StringUtils.join(endpoints, ','));
    }

    @Override
    public void setConnectionListener(ConnectionListener listener) {
        this.listener = Optional.ofNullable(listener);
    }

    @Override
    public List<URI> getEndpoints() {
        // Builds a new URI list from the stored RedisURIs on each call.
        return endpoints.stream().map(RedisURI::toURI).collect(Collectors.toList());
    }

    @Override
    public int getOperationTimeoutInMillis() {
        return operationTimeoutInMillis;
    }

    @Override
    public String getName() {
        return "redis";
    }

    @Override
    public synchronized void init() {
        // Further calls are no-ops once a client exists; if connecting fails the fields stay null,
        // so init may be retried.
        if (client != null) {
            return;
        }
        establishRedisConnectivity().ifPresent(triple -> {
            client = triple.getLeft();
            connection = triple.getMiddle();
            commands = triple.getRight();

            log.info("Initialization successful: [EndPoints: {}, Commands: {}, Connection: {}, Client: {}, Timeout: {}]",
                    StringUtils.join(endpoints, ','), commands, connection, client, operationTimeoutInMillis);
        });
    }

    @Override
    public void destroy() {
        dispose(client, connection);

        client = null;
        connection = null;
        commands = null;
    }

    @Override
    public boolean isInitialized() {
        return client != null;
    }

    public boolean isClustered() {
        // Derived from the helper's type, so a helper injected through the test constructor
        // reports false.
        return clientHelper instanceof RedisClusterClientHelper;
    }

    public boolean isSslHostVerificationEnabled() {
        return isSslHostVerificationEnabled;
    }

    @Override
    public CompletableFuture<Optional<EECacheEntry>> get(String key) {
        // A value the codec could not decode arrives as null and becomes Optional.empty, the same
        // as a missing key.
        return CompletableFutures.withContext(
                executeRedisCommand(() -> commands.get(key)),
                executor)
                        .thenApply(Optional::ofNullable);
    }

    @Override
    public CompletableFuture<Boolean> set(String key, int ttlSeconds, EECacheEntry entry) {
        return CompletableFutures.withContext(
                executeRedisCommand(() -> commands.set(key, entry, SetArgs.Builder.ex(ttlSeconds))),
                executor)
                        .thenApply(SUCCESS::equals);
    }

    @Override
    public CompletableFuture<Boolean> delete(String key) {
        return CompletableFutures.withContext(
                executeRedisCommand(() -> commands.del(key)),
                executor)
                        .thenApply(count -> count > 0);
    }

    /**
     * Exceptions thrown while issuing a command, such as from a null commands field before init,
     * become a failed future, so callers see failures only through the returned future.
     */
    private <T> CompletableFuture<T> executeRedisCommand(Supplier<RedisFuture<T>> supplier) {
        try {
            return supplier.get().toCompletableFuture();
        } catch (Exception e) {
            return CompletableFutures.failed(e);
        }
    }

    private Optional<Triple<AbstractRedisClient, StatefulConnection<String, EECacheEntry>, RedisClusterAsyncCommands<String, EECacheEntry>>> establishRedisConnectivity() {
        AbstractRedisClient client = null;
        StatefulConnection<String, EECacheEntry> connection = null;
        RedisClusterAsyncCommands<String, EECacheEntry> commands = null;

        // The state listener is attached and REJECT_COMMANDS set before connecting, so the first
        // connection event is reported and commands issued while disconnected fail instead of
        // queueing.
        try {
            client = clientHelper.create(endpoints);
            client.addListener(new ConnectionStateListener());
            clientHelper.configure(client, ClientOptions.DisconnectedBehavior.REJECT_COMMANDS);
            client.setDefaultTimeout(Duration.ofMillis(operationTimeoutInMillis));

            connection = clientHelper.connect(client, new EECacheRedisCodec());
            commands = clientHelper.getCommandsFor(connection);
            commands.setTimeout(Duration.ofMillis(operationTimeoutInMillis));
        } catch (RuntimeException e) {
            log.warn("Failed to instantiate Redis clients: [EndPoints: {}][Timeout: {}]", StringUtils.join(endpoints, ','), operationTimeoutInMillis, e);
            dispose(client, connection);
            return Optional.empty();
        }
        return Optional.of(Triple.of(client, connection, commands));
    }

    /**
     * Each part may be null; the connection is closed before the client shuts down, and each
     * failure is caught separately so a failed close does not skip the shutdown.
     */
    private void dispose(AbstractRedisClient client, StatefulConnection<String, EECacheEntry> connection) {
        if (connection != null) {
            try {
                connection.close();
                log.info("Redis connection closed - {}", connection);
            } catch (RuntimeException e) {
                log.warn("Failed to close Redis connection.", e);
            }
        }
        if (client != null) {
            try {
                client.shutdown();
                log.info("Redis client shutdown - {}", client);
            } catch (RuntimeException e) {
                log.warn("Failed to shutdown Redis client.", e);
            }
        }
    }

    private RedisURI asRedisUri(URI uri) {
        RedisURI redisUri = RedisURI.create(uri);
        redisUri.setVerifyPeer(isSslHostVerificationEnabled);
        return redisUri;
    }

    /**
     * Keys are plain UTF-8 strings; values are EECacheEntry objects serialized to JSON text, then
     * to UTF-8 bytes.
     */
    static class EECacheRedisCodec implements RedisCodec<String, EECacheEntry> {

        @Override
        public String decodeKey(ByteBuffer bytes) {
            return StandardCharsets.UTF_8.decode(bytes).toString();
        }

        @Override
        @Nullable
        public EECacheEntry decodeValue(ByteBuffer bytes) {
            // Any decode failure, such as malformed JSON, is logged and returned as null, which
            // get reports as a miss.
            try {
                return Json.decodeValue(StandardCharsets.UTF_8.decode(bytes).toString(), EECacheEntry.class);
            } catch (Exception e) {
                log.warn("Failed to deserialize value to EECacheEntry, returning null,", e);
                return null;
            }
        }

        @Override
        public ByteBuffer encodeKey(String key) {
            return StandardCharsets.UTF_8.encode(key);
        }

        @Override
        public ByteBuffer encodeValue(EECacheEntry value) {
            return StandardCharsets.UTF_8.encode(Json.encode(value));
        }
    }

    /**
     * Non-static so it can read the provider's listener field at event time; errors are logged but
     * not forwarded to the listener.
     */
    class ConnectionStateListener implements RedisConnectionStateListener {

        public void onRedisConnected(RedisChannelHandler<?, ?> connection, SocketAddress socketAddress) {
            log.info("Listener: CONNECTED    [Address:{}] - {}", socketAddress, connection);
            listener.ifPresent(ConnectionListener::connected);
        }

        @Override
        public void onRedisDisconnected(RedisChannelHandler<?, ?> connection) {
            log.info("Listener: DISCONNECTED - {}", connection);
            listener.ifPresent(ConnectionListener::disconnected);
        }

        @Override
        public void onRedisExceptionCaught(RedisChannelHandler<?, ?> connection, Throwable cause) {
            log.info("Listener: ERROR - {} - ", connection, cause);
        }
    }

    /**
     * Cluster mode: every endpoint is passed to the cluster client as a seed node, and
     * cluster-specific options carry the disconnected behavior.
     */
    private static class RedisClusterClientHelper implements AbstractRedisClientHelper<RedisClusterClient, StatefulRedisClusterConnection<String, EECacheEntry>> {

        @Override
        public RedisClusterClient create(List<RedisURI> endpoints) {
            return RedisClusterClient.create(endpoints);
        }

        @Override
        public void configure(RedisClusterClient client, ClientOptions.DisconnectedBehavior behavior) {
            client.setOptions(ClusterClientOptions.builder().disconnectedBehavior(behavior).build());
        }

        @Override
        public StatefulRedisClusterConnection<String, EECacheEntry> connect(RedisClusterClient client, RedisCodec<String, EECacheEntry> codec) {
            return client.connect(codec);
        }

        @Override
        public RedisClusterAsyncCommands<String, EECacheEntry> getCommandsFor(
                StatefulRedisClusterConnection<String, EECacheEntry> connection) {
            return connection.async();
        }
    }

    private static class RedisClientHelper implements AbstractRedisClientHelper<RedisClient, StatefulRedisConnection<String, EECacheEntry>> {

        @Override
        public RedisClient create(List<RedisURI> endpoints) {
            // Standalone mode takes one endpoint; more throw IllegalStateException and an empty
            // list fails at get(0), both caught by establishRedisConnectivity.
            if (endpoints.size() > 1) {
                throw new IllegalStateException("Non-Clustered redis must have only one endpoint.");
            }
            return RedisClient.create(endpoints.get(0));
        }

        @Override
        public void configure(RedisClient client, ClientOptions.DisconnectedBehavior behavior) {
            client.setOptions(ClientOptions.builder().disconnectedBehavior(behavior).build());
        }

        @Override
        public StatefulRedisConnection<String, EECacheEntry> connect(RedisClient client, RedisCodec<String, EECacheEntry> codec) {
            return client.connect(codec);
        }

        @Override
        public RedisAsyncCommands<String, EECacheEntry> getCommandsFor(
                StatefulRedisConnection<String, EECacheEntry> connection) {
            return connection.async();
        }
    }

    /**
     * Covers client creation, option setup, connecting and command access so init runs the same
     * steps for both modes; getCommandsFor returns the cluster command interface, which Lettuce's
     * standalone RedisAsyncCommands also extends.
     */
    @VisibleForTesting
    interface AbstractRedisClientHelper<ClientT extends AbstractRedisClient, ConnectionT extends StatefulConnection<String, EECacheEntry>> {

        ClientT create(List<RedisURI> endpoints);

        void configure(ClientT client, ClientOptions.DisconnectedBehavior behavior);

        ConnectionT connect(ClientT client, RedisCodec<String, EECacheEntry> codec);

        RedisClusterAsyncCommands<String, EECacheEntry> getCommandsFor(ConnectionT connection);
    }
}
