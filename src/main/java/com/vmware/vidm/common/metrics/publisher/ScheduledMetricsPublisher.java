/*
 * Collects statistics from registered meters and pushes them to a MetricsPublisher on a fixed
 * schedule. Each registerMetricsMeter call stores a fresh meter with its name, unit and attributes
 * under a random key, and returns that meter for callers to feed. A single daemon thread runs
 * publishAllMetrics at each interval, draining every meter with getAndReset and sending the
 * non-empty results as one Metrics batch for the service. shutdown stops the thread.
 */
package com.vmware.vidm.common.metrics.publisher;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.metrics.model.MetricAttribute;
import com.vmware.vidm.common.metrics.model.MetricStatisticsMeter;
import com.vmware.vidm.common.metrics.model.MetricValue;
import com.vmware.vidm.common.metrics.model.Metrics;

import jakarta.annotation.PreDestroy;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledMetricsPublisher {

    private static final Logger log = LoggerFactory.getLogger(ScheduledMetricsPublisher.class);

    /**
     * Random UUID keys mean registering the same name twice adds a second meter rather than
     * replacing the first; the concurrent map lets registration happen while the publisher thread
     * iterates.
     */
    private ConcurrentHashMap<UUID, MetricData> managedMetricMeters = new ConcurrentHashMap<>();

    private final String serviceName;
    private final ScheduledExecutorService scheduledExecutorService;
    private final MetricsPublisher metricsPublisher;

    public ScheduledMetricsPublisher(String serviceName, int publishIntervalSeconds, MetricsPublisher metricsPublisher) {
        this.serviceName = serviceName;
        this.metricsPublisher = metricsPublisher;

        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
                new BasicThreadFactory.Builder().daemon(true).namingPattern("scheduled-metrics-publisher-%s").build());
        // Zero initial delay runs the first publish at once; scheduleAtFixedRate throws
        // IllegalArgumentException if publishIntervalSeconds is zero or negative.
        scheduledExecutorService.scheduleAtFixedRate(() -> publishAllMetrics(), 0, publishIntervalSeconds, TimeUnit.SECONDS);
        log.info("ScheduledMetricsPublisher initialized for service : {} with interval {} seconds using publisher {}",
                serviceName, publishIntervalSeconds, metricsPublisher.getClass().getName());
    }

    /***
     * Register the client's metric statistics to this ScheduledMetricsPublisher.
     *
     * @param metricName name of metric
     * @param unit unit of the metric value
     * @param metricAttributes dimensions
     * @return registered instance of MetricStatisticsMeter that can be used by client to just record statistics that can be published periodically.
     */
    public MetricStatisticsMeter registerMetricsMeter(String metricName, String unit, List<MetricAttribute> metricAttributes) {
        // The caller gets the same meter instance that is stored in the map, so its add calls feed
        // the scheduled publish.
        MetricData metricData = new MetricData(metricName, unit, metricAttributes);
        managedMetricMeters.put(UUID.randomUUID(), metricData);
        return metricData.metricStatisticsMeter;
    }

    @PreDestroy
    public void shutdown() {
        log.info("Shutting down scheduled metrics publisher.");

        // shutdownNow interrupts a running publish and cancels future runs; the isShutdown check
        // makes repeat calls only log.
        if (scheduledExecutorService != null  && !scheduledExecutorService.isShutdown()) {
            scheduledExecutorService.shutdownNow();
        }
    }

    //Visible for testing
    @VisibleForTesting
    void publishAllMetrics() {
        try {
            // Each meter is drained with getAndReset, so samples recorded after its swap land in
            // the next period; meters with no samples yield empty Optionals and are filtered out.
            List<MetricValue> metricValues = managedMetricMeters.values().stream()
                    .map(metricData -> {
                        return metricData.metricStatisticsMeter.getAndReset().map(metricStatistics -> {
                            // Each value gets REGULAR storage resolution and the time it was
                            // built; for example a meter fed 2.0 and 5.0 since the last run yields
                            // max 5.0, min 2.0, count 2.0, sum 7.0.
                            return new MetricValue(metricData.metricName, metricData.unit)
                                    .withStorageResolution(MetricValue.Resolution.REGULAR)
                                    .withAttributes(metricData.metricAttributes)
                                    .withTimestamp(Date.from(Instant.now()))
                                    .withStatistics(metricStatistics);
                        });
                    }).filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());

            // No batch is sent when no meter had samples.
            if (!metricValues.isEmpty()) {
                logMetrics(metricValues);
                Metrics metrics = new Metrics(serviceName);
                metrics.setMetricValues(metricValues);
                metricsPublisher.publish(metrics);
            }
        } catch (Exception ex) {
            // Catching everything matters: an exception escaping a scheduleAtFixedRate task
            // cancels all later runs.
            log.warn("Error publishing metrics", ex);
        }
    }

    private void logMetrics(List<MetricValue> metricValues) {
        // Trace level lists each metric with its attributes and sample count, or its plain value
        // when there are no statistics; debug level logs only how many metrics.
        if (log.isDebugEnabled()) {
            if (log.isTraceEnabled()) {
                StringBuilder stringBuilder = new StringBuilder();

                metricValues.forEach(metricValue -> {
                    stringBuilder.append("\n").append(metricValue.getName()).append(": ");
                    metricValue.getAttributes().forEach(attr -> {
                        stringBuilder.append("[").append(attr.getName()).append("=").append(attr.getValue()).append("] ");
                    });
                    if (metricValue.getStatistics() != null) {
                        stringBuilder.append("sampleCnt=").append(metricValue.getStatistics().getSampleCount());
                    } else {
                        stringBuilder.append(metricValue.getValue());
                    }
                });
                log.trace("Publishing metrics : {}", stringBuilder.toString());
            } else {
                log.debug("Publishing metrics : {}", metricValues.size());
            }
        }
    }

    //Visible for testing
    @VisibleForTesting
    ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    /**
     * Holds one registration's name, unit and attributes together with the meter that collects its
     * samples.
     */
    private static class MetricData {
        private String metricName;
        private String unit;
        private List<MetricAttribute> metricAttributes;
        private MetricStatisticsMeter metricStatisticsMeter;

        MetricData(String metricName, String unit, List<MetricAttribute> metricAttributes) {
            this.metricName = metricName;
            this.unit = unit;
            this.metricAttributes = metricAttributes;
            this.metricStatisticsMeter = new MetricStatisticsMeter();
        }
    }
}
