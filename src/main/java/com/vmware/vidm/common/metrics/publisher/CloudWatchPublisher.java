package com.vmware.vidm.common.metrics.publisher;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClientBuilder;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;
import com.vmware.vidm.common.metrics.converters.CloudWatchConverter;
import com.vmware.vidm.common.metrics.model.Metrics;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import jakarta.annotation.Nonnull;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffers Metrics in two bounded queues. Each scheduled run swaps the queues, drains the one no
 * longer written to and publishes it through the circuit breaker.
 */
public class CloudWatchPublisher implements MetricsPublisher {

    private static final Logger log = LoggerFactory.getLogger(CloudWatchPublisher.class);
    private static final MetricsPublisherOptions DEFAULT_CLOUDWATCH_PUBLISHER_OPTIONS = new MetricsPublisherOptions();

    private final CloudWatchConverter cloudWatchConverter;
    private final List<BlockingQueue<Metrics>> blockingQueues;
    private final CloudWatchCircuitBreakingPublisher cloudWatchCircuitBreakingPublisher;
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    private final Vertx vertx;
    /**
     * Set when this publisher made its Vertx itself, so shutdown closes it; a given one is the caller's.
     */
    private boolean ownsVertx;

    /**
     * Always 0 and 1 in some order; the two indices are never equal.
     */
    private volatile int activeQueueIndex = 0;
    private volatile int backupQueueIndex = 1;

    public CloudWatchPublisher() {
        this(DEFAULT_CLOUDWATCH_PUBLISHER_OPTIONS);
    }

    public CloudWatchPublisher(final MetricsPublisherOptions options) {
        // Regions.getCurrentRegion() returns null where no current region can be found; the
        // builder's default region lookup is then used.
        this(options, buildDefaultClient());
    }

    private static AmazonCloudWatch buildDefaultClient() {
        final Region currentRegion = Regions.getCurrentRegion();
        final AmazonCloudWatchClientBuilder builder = AmazonCloudWatchClientBuilder.standard();
        if (currentRegion != null) {
            builder.withRegion(currentRegion.getName());
        }
        return builder.build();
    }

    public CloudWatchPublisher(@Nonnull final MetricsPublisherOptions metricsPublisherOptions,
                               @Nonnull final AmazonCloudWatch cloudWatchClient) {
        // Each publisher built this way gets its own Vertx instance, closed by shutdown.
        this(Vertx.vertx(), metricsPublisherOptions, cloudWatchClient);
        ownsVertx = true;
    }

    public CloudWatchPublisher(@Nonnull final Vertx vertx,
                               @Nonnull final MetricsPublisherOptions metricsPublisherOptions,
                               @Nonnull final AmazonCloudWatch cloudWatchClient) {
        this(new CloudWatchConverter(), vertx, metricsPublisherOptions, cloudWatchClient);
    }

    public CloudWatchPublisher(@Nonnull final CloudWatchConverter cloudWatchConverter,
                               @Nonnull final Vertx vertx,
                               @Nonnull final MetricsPublisherOptions metricsPublisherOptions,
                               @Nonnull final AmazonCloudWatch cloudWatchClient) {
        this.cloudWatchConverter = cloudWatchConverter;
        this.vertx = vertx;

        // Each queue is bounded by the buffer size. One drain therefore sends at most that many
        // Metrics, which is what the breaker timeout is sized for.
        blockingQueues = Arrays.asList(
                new LinkedBlockingQueue<>(metricsPublisherOptions.getMetricsBufferSize()),
                new LinkedBlockingQueue<>(metricsPublisherOptions.getMetricsBufferSize())
        );

        cloudWatchCircuitBreakingPublisher =
                new CloudWatchCircuitBreakingPublisher(vertx, cloudWatchClient, metricsPublisherOptions);

        // A single thread means runs never overlap, and fixed delay starts the next interval only
        // after a run returns. shutdown stops it.
        // Run once straight away and then run the rest with a fixed delay
        executor.scheduleWithFixedDelay(
                this::publishToCloudWatch,
                0,
                metricsPublisherOptions.getPublishIntervalMillis(),
                TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean publish(@Nonnull final Metrics metrics) {
        // offer never blocks. When the active queue is full, these metrics are dropped and the
        // caller gets false.
        boolean isAdded = getQueue().offer(metrics);
        if (!isAdded) {
            log.warn("Failed to add metrics because the queue capacity is reached");
        }
        return isAdded;
    }

    /**
     * Stops the scheduler thread, and closes the Vertx if this publisher made it. The breaker is
     * closed after each publish task already.
     */
    @PreDestroy
    public void shutdown() {
        executor.shutdownNow();
        if (ownsVertx) {
            vertx.close();
        }
    }

    private void publishToCloudWatch() {

        try {
            log.debug("Beginning publish task");
            List<Metrics> metricsToPush = new ArrayList<>();

            // Swapping first sends new publishes to the other queue, so the queue that was active
            // until now is the one drained below.
            toggleActiveQueueIndex();

            // Avoid concurrency issues by pushing from the backup queue instead of the active
            blockingQueues.get(backupQueueIndex).drainTo(metricsToPush);

            log.debug("Converting to metric data requests");

            List<PutMetricDataRequest> putMetricDataRequests = metricsToPush.stream()
                    .map(cloudWatchConverter::toPutRequest)
                    .collect(Collectors.toList());
            log.debug("Finished converting to metric data requests");

            // An empty drain still goes through the breaker, with an empty request list.
            if (metricsToPush.size() > 0) {
                log.info("Pushing [" + metricsToPush.size() + "] metrics to CloudWatch");
            }

            Future<Object> breakerFuture =
                    cloudWatchCircuitBreakingPublisher.publish(putMetricDataRequests);

            // Close the circuit breaker once the task has finished
            breakerFuture.onComplete(event -> {
                log.debug("Closing CircuitBreaker after finishing task");
                // Runs after every task, whatever its outcome.
                cloudWatchCircuitBreakingPublisher.close();
            });
        } catch (Throwable e) {
            log.error("Error while running publish task", e);
        }
    }

    private BlockingQueue<Metrics> getQueue() {
        return blockingQueues.get(activeQueueIndex);
    }

    /**
     * Switches between the two queues to allow one queue to be written to whilst the other is read from.
     */
    private void toggleActiveQueueIndex() {
        // Both indices flip together so they stay distinct.
        activeQueueIndex = activeQueueIndex == 0 ? 1 : 0;
        backupQueueIndex = backupQueueIndex == 0 ? 1 : 0;

        log.debug("Active Queue Index: [{}], BackupQueueIndex: [{}]", activeQueueIndex, backupQueueIndex);
    }
}
