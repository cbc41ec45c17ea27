package com.vmware.vidm.cache.redis;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.cache.CacheConnectionException;
import com.vmware.vidm.cache.CachedObject;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.DelayedExecutor;
import com.vmware.vidm.common.async.RetryCompletableFuture;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import io.lettuce.core.RedisChannelHandler;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisCommandTimeoutException;
import io.lettuce.core.RedisConnectionException;
import io.lettuce.core.RedisConnectionStateListener;
import io.lettuce.core.RedisFuture;
import io.lettuce.core.SetArgs;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.async.RedisAsyncCommands;
import io.lettuce.core.codec.RedisCodec;

import java.net.SocketAddress;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for RedisAsyncCommands that handles disconnections.
 * Whenever timeout or connection errors reach a threshold, it will wait a configurable amount of time before
 * attempting to re-initialize the connection and shutdown the old one. Failed initializations are retried
 * asynchronously using exponential backoff.
 */
@ParametersAreNonnullByDefault
public class RedisAsyncCommandsWrapper<V extends CachedObject> {
    private static final Logger log = LoggerFactory.getLogger(RedisAsyncCommandsWrapper.class);
    /**
     * This is multiplied by nextDelay, so retry waits run 1s, 2s, 4s, 8s, 16s, and then 30s for
     * every later attempt.
     */
    private static final int INITIALIZATION_RETRY_DELAY_IN_MILLIS = 1 * 1000; // 1 second
    private static final int TIMEOUT_ERRORS_THRESHOLD = 10;
    // errors further apart than this reset the error count
    private static final int MINUTES_TO_TRACK_ERRORS = 5;
    private static final Duration WAIT_DURATION_TO_TRIGGER_REINITIALIZATION = Duration.ofSeconds(10L);

    private final RedisConfiguration redisConfiguration;
    private final RedisClientFactory redisClientFactory;
    private final ContextPassingExecutor executor;
    private final RedisCodec<String, CachedObject> codec;

    private volatile RedisClient redisClient;
    private volatile RedisAsyncCommands asyncCommands;

    private volatile boolean isInitialized;
    private volatile boolean closed;
    private AtomicInteger errorCount = new AtomicInteger(0);
    // initialize error dates to minimum value so we think no errors happened previously
    private LocalDateTime errorsStartDate = LocalDateTime.MIN;
    private AtomicReference<LocalDateTime> lastErrorDate = new AtomicReference<>(LocalDateTime.MIN);
    private AtomicBoolean reInitializationRequested = new AtomicBoolean(false);
    private Duration reinitializationWaitDuration = WAIT_DURATION_TO_TRIGGER_REINITIALIZATION;
    private final Executor connectionExecutor;

    public RedisAsyncCommandsWrapper(
            RedisConfiguration redisConfiguration, RedisCodec<String, CachedObject> codec,
            ContextPassingExecutor executor) {
        this(redisConfiguration, codec, new RedisClientFactory(), executor);
    }

    @VisibleForTesting
    protected RedisAsyncCommandsWrapper(
            RedisConfiguration redisConfiguration, RedisCodec<String, CachedObject> codec,
            RedisClientFactory redisClientFactory, ContextPassingExecutor executor) {
        log.info("Initializing RedisAsyncCommandsWrapper, connect to {}:{}", redisConfiguration.getHost(), redisConfiguration.getPort());
        this.redisConfiguration = redisConfiguration;
        this.redisClientFactory = redisClientFactory;
        this.codec = codec;
        this.executor = executor;
        // One daemon thread runs every initialization and cleanup, so they never overlap, and it
        // does not keep the JVM alive.
        this.connectionExecutor = Executors.newSingleThreadExecutor(
                new BasicThreadFactory.Builder().daemon(true).namingPattern("redis-conn-initializer").build());

        // A failed first connection leaves isInitialized false. All calls then throw
        // CacheConnectionException until a background retry succeeds.
        attemptInitialization();
    }

    public CompletableFuture<Void> set(String key, V value, SetArgs setArgs) {
        checkIfInitialized();
        // The commands reference is taken when the call is made, so error tracking can tell
        // whether the connection was swapped since then.
        return executeRedisCommand(() -> asyncCommands.set(key, value, setArgs), asyncCommands);
    }

    public CompletableFuture<Void> set(String key, V value) {
        checkIfInitialized();
        return executeRedisCommand(() -> asyncCommands.set(key, value), asyncCommands);
    }

    public CompletableFuture<Optional<V>> get(String key) {
        checkIfInitialized();
        // A missing key comes back as null and maps to Optional.empty().
        return executeRedisCommand(() -> asyncCommands.get(key), asyncCommands)
                .thenApply(Optional::ofNullable);
    }

    public CompletableFuture<Void> del(String key) {
        checkIfInitialized();
        return executeRedisCommand(() -> asyncCommands.del(key), asyncCommands);
    }

    /**
     * Clean up Redis connections and update internal flag to not accept any more calls
     */
    public void close() {
        // The flag is cleared before closing, so new calls are rejected instead of reaching a
        // closing connection.
        closed = true;
        isInitialized = false;
        cleanup(redisClient, asyncCommands);
    }

    /**
     * Check whether this service is initialized and ready for calls.
     *
     * @return true if calls can be performed.
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Check connectivity to Redis server.
     *
     * @return true if the server is ready
     */
    @VisibleForTesting
    boolean isConnectedToServer() {
        try {
            asyncCommands.ping().get(redisConfiguration.getRedisTimeOut().toMillis(), TimeUnit.MILLISECONDS);
            return true;
        } catch (Exception e) {
            log.warn("Ping to Redis server failed: {}", e.getMessage());
        }

        return false;
    }

    /**
     * Starts the initialization synchronously. If it fails, proceeds to retry the connection to the server
     * asynchronously with {@link #asyncInit()}.
     */
    @VisibleForTesting
    protected void attemptInitialization() {
        try {
            initializeNow();
        } catch (Exception e) {
            log.info("Cannot initialize redis, will retry asynchronously");
            asyncInit();
        }
    }

    @VisibleForTesting
    protected int getErrorCount() {
        return errorCount.get();
    }

    //// These methods only available to avoid waiting for re-initialization in tests
    @VisibleForTesting
    protected void setLastErrorDate(LocalDateTime lastErrorDate) {
        this.lastErrorDate.set(lastErrorDate);
    }

    @VisibleForTesting
    protected void setReinitializationWaitDuration(Duration waitDuration) {
        this.reinitializationWaitDuration = waitDuration;
    }

    private void checkIfInitialized() {
        if (!this.isInitialized) {
            throw new CacheConnectionException(new IllegalStateException("Cache is not initialized."));
        }
    }

    /**
     * Executes the Redis command provided by the supplier.
     * In case the executor throws an exception due to an error starting the command, or the CompletableFuture is
     * completed exceptionally by lettuce, this method will handle the exception by wrapping it in a CacheConnectionException
     * and in case of connectivity errors it requests re-initialization of the Redis connection.
     *
     * @param supplier provides the command execution
     * @param commandsUsed the set of commands used for this execution
     * @param <T> return type defined by lettuce client for the supplied command execution
     * @return a CompletableFuture that properly handles errors from the Redis client
     * @throws CacheConnectionException when there is some connectivity error with the server
     */
    private <T> CompletableFuture<T> executeRedisCommand(
            Supplier<RedisFuture<T>> supplier, RedisAsyncCommands commandsUsed) throws CacheConnectionException {
        try {
            // handleException always throws. The returned future therefore completes exceptionally
            // with CacheConnectionException on any Redis error, and yields t only on success.
            return CompletableFutures.withContext(supplier.get().toCompletableFuture(), this.executor).handleAsync((t, ex) -> {
                if (ex != null) {
                    handleException(commandsUsed, ex);
                }
                return t;
            }, executor);
        } catch (Exception e) {
            log.error("An exception happened while trying to execute a command. ", e);
            // A synchronous failure starting the command is thrown to the caller here. The return
            // below is not reached.
            handleException(commandsUsed, e);
            return null;
        }
    }

    /**
     * Non-blocking attempt to re-initialize the connection. It will not do anything if some other thread already requested re-initialization.
     * Will schedule the re-initialization after {@link #reinitializationWaitDuration}, minus the time passed since the
     * errors started and minus the Redis timeout.
     */
    private void attemptReinitialization() {
        // Only one re-initialization can be pending. initializeNow clears the flag only after a
        // new connection succeeds. If that fails, the flag stays set and asyncInit does the
        // retrying.
        if (reInitializationRequested.compareAndSet(false, true)) {
            log.info("Requesting connection re-initialization after {} since errors exceeded threshold", reinitializationWaitDuration);
            // Example: with a 10s wait, errors that started 4s ago and a 2s timeout, 10 - 4 - 2 =
            // 4s of delay. A negative result runs immediately on the connection thread.
            Duration waitTillReinitialization = reinitializationWaitDuration
                    .minus(Duration.between(errorsStartDate, LocalDateTime.now(Clock.systemUTC())))
                    .minus(redisConfiguration.getRedisTimeOut());
            Executor executorForReinitialize;
            if (waitTillReinitialization.isNegative()) {
                executorForReinitialize = connectionExecutor;
            } else {
                executorForReinitialize = new DelayedExecutor(waitTillReinitialization.toMillis(), TimeUnit.MILLISECONDS, connectionExecutor);
            }
            executorForReinitialize.execute(this::attemptInitialization);
        }
    }

    @VisibleForTesting
    protected int nextDelay(int retryAttempt) {
        // Attempt 1 gives 1, 2 gives 2, 3 gives 4, 4 gives 8, 5 gives 16, and anything above 5
        // gives 30. Attempt 0 gives 0 because 0.5 is truncated.
        return retryAttempt > 5 ? 30 : (int) Math.pow(2, retryAttempt - 1);
    }

    private void initializeNow() {
        if (closed) {
            return;
        }
        String operation = reInitializationRequested.get() ? "re-initialization" : "initialization";
        log.info("Start redis client {}", operation);

        // While re-initialization is requested, this shortcut is skipped, so a new connection is
        // built even though one already exists.
        if (isInitialized && !reInitializationRequested.get()) {
            log.info("Redis client is already initialized");
            return;
        }

        createConnection();
        if (closed) {
            cleanup(redisClient, asyncCommands);
            return;
        }

        // The counters and the flag are reset only after createConnection succeeds. A throw leaves
        // all state as it was.
        this.isInitialized = true;

        // Clear all error counters after initialization
        lastErrorDate.set(LocalDateTime.MIN);
        errorsStartDate = LocalDateTime.MIN;
        errorCount.set(0);
        reInitializationRequested.set(false);

        log.info("End redis client {}", operation);
    }

    /**
     * Attempts to asynchronously connect to an external Redis server on initialization.
     *
     * @return a CompletableFuture that will resolve if connection to the external Redis Server is established.
     */
    private CompletableFuture<Void> asyncInit() {
        // This retries up to Integer.MAX_VALUE times on the single connection thread, with delays
        // of 1s times nextDelay.
        return RetryCompletableFuture.<Void>supplyAsync(() -> {
                    try {
                        initializeNow();
                        return null;
                    } catch (Exception e) {
                        // TODO: check whether we should retry on all exceptions
                        throw e;
                    }
                },
                Integer.MAX_VALUE,
                retryAttempt -> INITIALIZATION_RETRY_DELAY_IN_MILLIS * nextDelay(retryAttempt),
                this.connectionExecutor);
    }

    private void createConnection() {
        try {
            RedisClient newRedisClient = redisClientFactory.getClient(redisConfiguration);
            StatefulRedisConnection<String, CachedObject> newRedisConnection = newRedisClient.connect(codec);
            newRedisConnection.setTimeout(redisConfiguration.getRedisTimeOut());

            RedisAsyncCommands<String, CachedObject> newAsyncCommands = newRedisConnection.async();

            newRedisClient.addListener(new ConnectionStateListener());

            // The fields are swapped before cleanup is scheduled, so new calls pick up the new
            // connection. In-flight calls still hold the old commands reference.
            RedisClient oldRedisClient = redisClient;
            redisClient = newRedisClient;
            RedisAsyncCommands oldAsyncCommand = asyncCommands;
            asyncCommands = newAsyncCommands;

            // Enqueue cleanup of the old redis connection with a buffer of timeout * 2 since we cannot guarantee that
            // all in flight calls using the old connection won't timeout
            CompletableFutures.runAsync(
                    () -> cleanup(oldRedisClient, oldAsyncCommand),
                    new DelayedExecutor(
                            redisConfiguration.getRedisTimeOut().toMillis() * 2,
                            TimeUnit.MILLISECONDS,
                            connectionExecutor));

            log.info("New Redis connection established");
        } catch (Exception ex) {
            log.error("Failure to connect", ex);
            throw ex;
        }
    }

    /**
     * The connection is closed before the client is shut down. Each step is attempted even if the
     * other fails. Both may be null when no connection was ever made.
     */
    private void cleanup(RedisClient redisClientToClose, RedisAsyncCommands asyncCommandsToClose) {
        log.info("Closing existing redis client and commands");

        if (asyncCommandsToClose != null) {
            try {
                asyncCommandsToClose.getStatefulConnection().close();
            } catch (Exception e) {
                log.info("asyncCommands closed exceptionally: " + e.getMessage());
            }
        }

        if (redisClientToClose != null) {
            try {
                redisClientToClose.shutdown();
            } catch (Exception e) {
                log.info("redisClient shutdown exceptionally: " + e.getMessage());
            }
        }
    }

    class ConnectionStateListener implements RedisConnectionStateListener {
        public void onRedisConnected(RedisChannelHandler<?, ?> connection, SocketAddress socketAddress) {
            log.info("Redis connection for datastore established to {} ", socketAddress);
        }

        public void onRedisDisconnected(RedisChannelHandler<?, ?> connection) {
            log.error("Redis connection for data store disconnected.");
        }

        public void onRedisExceptionCaught(RedisChannelHandler<?, ?> connection, Throwable cause) {
            log.error("Exception on connection for data store.", cause);
        }
    }

    private void handleException(RedisAsyncCommands commandsUsed, Throwable ex) {
        Throwable cause = ExceptionUtils.cleanseTop(ex);
        log.debug("Failure executing command", ex);
        // Only timeouts and connection failures count toward re-initialization. Every other error
        // is just wrapped and rethrown.
        if (cause instanceof RedisCommandTimeoutException || cause instanceof RedisConnectionException) {
            /**
             * trackTimeoutsAndReinitializeIfNecessary re-initializes the Redis connection once connection and
             * timeout errors reach a threshold, as a means to recover from unrecoverable errors. Appropriate actions
             * on (partial) unavailability are placed on the caller of this function.
             */
            trackTimeoutsAndReinitializeIfNecessary(commandsUsed);
        }
        throw new CacheConnectionException(cause);
    }

    /**
     * Keep track of timeouts errors in order to detect if something is broken with the current connection.
     * If the count of error reaches a predefined threshold, it attempts to re-initialize the Redis connection.
     *
     * @param commandsUsed the commands used for the last redis call
     */
    private void trackTimeoutsAndReinitializeIfNecessary(RedisAsyncCommands commandsUsed) {

        // This compares references. Errors from commands issued on a connection that has already
        // been replaced do not count against the new one.
        if (commandsUsed != this.asyncCommands) {
            // in this case re-initialization already happened and current errors should not be counted
            return;
        }
        LocalDateTime currentTime = LocalDateTime.now(Clock.systemUTC());

        // if last error date plus number of timeout minutes is before current time, reset the count of errors
        if (lastErrorDate.getAndSet(currentTime).plusMinutes(MINUTES_TO_TRACK_ERRORS).isBefore(currentTime)) {
            errorsStartDate = currentTime;
            errorCount.set(0);
        }
        int errorCountSoFar = errorCount.incrementAndGet();

        log.warn("Connection and timeout errors on this connection started at {}, error count {}, re-initialization requested? {}",
                errorsStartDate, errorCount, reInitializationRequested);

        // Every error at or past the 10th in the window calls this method. Only the first one
        // schedules anything, because of the compareAndSet in attemptReinitialization.
        if (errorCountSoFar >= TIMEOUT_ERRORS_THRESHOLD) {
            attemptReinitialization();
        }
    }
}
