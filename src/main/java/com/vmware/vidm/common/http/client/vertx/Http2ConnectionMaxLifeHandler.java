/*
 * Gives each new HTTP/2 connection a maximum lifetime, after which the connection is gracefully
 * shut down and then closed. When the configured max life is positive, the handler computes a
 * shutdown time of now plus max life. That time is pushed later if needed so that shutdowns
 * scheduled by this handler instance are at least MIN_CONNECTION_TERMINATION_GAP_MILLIS apart. A
 * shared AtomicLong holds the latest scheduled time. At that time the connection gets a GOAWAY
 * frame; once its current streams finish, a close is scheduled after the configured draining
 * duration. All delays run through DelayedExecutor on the given executor.
 */
package com.vmware.vidm.common.http.client.vertx;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.DelayedExecutor;
import com.vmware.vidm.common.http.client.ClientConfig;

import io.vertx.core.Handler;
import io.vertx.core.http.HttpConnection;

import java.lang.ref.WeakReference;
import java.time.Clock;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Http2ConnectionMaxLifeHandler implements Handler<HttpConnection> {
    private static final Logger log = LoggerFactory.getLogger(Http2ConnectionMaxLifeHandler.class);

    /**
     * Minimum spacing in milliseconds between two scheduled shutdowns, which keeps many
     * connections opened together from being torn down at the same instant.
     */
    static final long MIN_CONNECTION_TERMINATION_GAP_MILLIS = 200L;

    private final Clock clock;
    private final ClientConfig config;
    private final ContextPassingExecutor executor;

    /**
     * Epoch milliseconds of the most recently scheduled shutdown across all connections seen by
     * this instance. It starts at zero, so the first connection always meets the gap.
     */
    private final AtomicLong lastShutdownTimestampTracker;

    Http2ConnectionMaxLifeHandler(final ClientConfig config, final ContextPassingExecutor executor) {
        this(Clock.systemUTC(), config, executor);
    }

    @VisibleForTesting
    Http2ConnectionMaxLifeHandler(final Clock clock, final ClientConfig config,
            final ContextPassingExecutor executor) {
        this.clock = clock;
        this.config = config;
        this.executor = executor;
        this.lastShutdownTimestampTracker = new AtomicLong();
    }

    @Override
    public void handle(final HttpConnection connection) {
        final int maxLifeSeconds = config.getHttp2Config().getHttp2ConnectionMaxLifeInSeconds();
        // A zero or negative max life disables the feature, as do connections classified as
        // HTTP/1.
        if (maxLifeSeconds > 0 && isHttp2Connection(connection)) {

            final long maxLifeMillis = TimeUnit.SECONDS.toMillis(maxLifeSeconds);

            if (log.isDebugEnabled()) {
                log.debug("Connected created - {} [{}:{}] - Life: {}millis", connection,
                        Optional.ofNullable(connection.remoteAddress().host()).orElseGet(connection.remoteAddress()::path),
                        connection.remoteAddress().port(), maxLifeMillis);
            }

            // Shutdowns are spaced at least MIN_CONNECTION_TERMINATION_GAP_MILLIS apart
            final long shutdownTimestamp = lastShutdownTimestampTracker.updateAndGet(lastShutdownTimestamp -> {
                // updateAndGet may re-run this function when connections race, so the clock is
                // read inside it to keep each attempt consistent.
                final long now = clock.millis();
                final long timestamp = now + maxLifeMillis;

                // Example: last = 69,900 and another connection now yields a timestamp of 69,900.
                // The gap is 0 < 200, so next = 70,100. A later timestamp of 80,000 has a gap of
                // 10,100 and keeps 80,000.
                final boolean isMinimumGapPresent = timestamp - lastShutdownTimestamp >= MIN_CONNECTION_TERMINATION_GAP_MILLIS;
                // Used only in the debug log; the effective delay comes from
                // nextShutdownTimestamp.
                final long additionalDelay = isMinimumGapPresent? 0 : MIN_CONNECTION_TERMINATION_GAP_MILLIS;
                final long nextShutdownTimestamp = isMinimumGapPresent? timestamp: lastShutdownTimestamp + MIN_CONNECTION_TERMINATION_GAP_MILLIS;

                if (log.isDebugEnabled()) {
                    log.debug("Timestamp calculation : [Now: {}, Last: {}, Next:{}, Delay: {}] - {}", now,
                            lastShutdownTimestamp, nextShutdownTimestamp, additionalDelay, connection);
                }
                return nextShutdownTimestamp;
            });

            // A weak reference keeps the pending task from holding a connection that was already
            // released; if it has been collected, the task does nothing.
            final WeakReference<HttpConnection> connectionReference = new WeakReference<>(connection);
            final long connectionDrainingMillis = TimeUnit.SECONDS
                    .toMillis(config.getHttp2Config().getHttp2ConnectionDrainingDurationInSeconds());

            // The delay is measured from the moment of scheduling, so it covers both the max life
            // and any spacing added above.
            scheduleRunnable(
                    () -> Optional.ofNullable(connectionReference.get()).ifPresent(conn -> {
                        // Both handlers are registered before goAway so that the shutdown and
                        // close events are observed.
                        conn.shutdownHandler(shutdown -> {
                            log.debug("All current streams closed for connection {}", conn);
                            // After the streams end, the connection stays open for the draining
                            // duration before it is closed.
                            scheduleRunnable(conn::close, connectionDrainingMillis);
                        });
                        conn.closeHandler(close -> log.debug("Connection was closed {}", conn));
                        // Error code 0 is the HTTP/2 NO_ERROR code, signalling a graceful shutdown
                        // rather than a failure.
                        conn.goAway(0);
                    }), shutdownTimestamp - clock.millis());
        }
    }

    @VisibleForTesting
    boolean isHttp2Connection(final HttpConnection connection) {
        // Any connection class whose simple name does not contain "http1", ignoring case, is
        // treated as HTTP/2.
        return !connection.getClass().getSimpleName().toLowerCase().contains("http1");
    }

    @VisibleForTesting
    void scheduleRunnable(final Runnable runnable, final long delay) {
        // Runs the task on the executor once the delay in milliseconds has passed; the returned
        // future is not kept.
        CompletableFuture.runAsync(runnable, new DelayedExecutor(delay, TimeUnit.MILLISECONDS, executor));
    }

    @VisibleForTesting
    long getLastShutdownTimestamp() {
        return lastShutdownTimestampTracker.get();
    }
}
