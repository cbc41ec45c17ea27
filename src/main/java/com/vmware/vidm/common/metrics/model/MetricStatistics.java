/*
 * Keeps running max, min, count and sum of added samples, updated in place by addSample, which
 * returns the same instance for chaining.
 */
package com.vmware.vidm.common.metrics.model;

public class MetricStatistics {

    private Double max;
    private Double min;
    private Double sampleCount = 0.0;
    private Double sum = 0.0;

    //non-thread safe. Use only from synchronized methods
    public MetricStatistics addSample(final double value) {
        // Null max and min mean no sample yet, so the first value sets both.
        if (max == null || value > max) {
            max = value;
        }
        if (min == null || value < min) {
            min = value;
        }
        sampleCount++;
        sum += value;

        return this;
    }

    public Double getMax() {
        return max;
    }

    public Double getMin() {
        return min;
    }

    public Double getSampleCount() {
        return sampleCount;
    }

    public Double getSum() {
        return sum;
    }
}
