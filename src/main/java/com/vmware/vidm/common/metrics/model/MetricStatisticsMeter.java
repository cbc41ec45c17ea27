/*
 * Guards one MetricStatistics with synchronized methods; add records samples while getAndReset
 * hands the filled instance out and starts a fresh one.
 */
package com.vmware.vidm.common.metrics.model;

import java.util.Optional;

public class MetricStatisticsMeter {

    private MetricStatistics metricStatistics = new MetricStatistics();

    public synchronized MetricStatisticsMeter add(final double value) {
        metricStatistics.addSample(value);
        return this;
    }

    public synchronized Optional<MetricStatistics> getAndReset() {
        // No samples since the last reset gives an empty Optional.
        if(metricStatistics.getSampleCount().intValue()>0) {
            final MetricStatistics currentStats = metricStatistics;
            metricStatistics = new MetricStatistics();
            return Optional.of(currentStats);
        } else {
            return Optional.empty();
        }
    }
}
