/*
 * Groups metric values under one service name; the value list stays null until addMetricValue or
 * setMetricValues supplies one.
 */
package com.vmware.vidm.common.metrics.model;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;

public class Metrics {
    private final String serviceName;
    private List<MetricValue> metricValues;

    public Metrics(@Nonnull final String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    /**
     * Returns null if no value was ever added or set.
     */
    public List<MetricValue> getMetricValues() {
        return this.metricValues;
    }

    /**
     * Stores the caller's list itself, so later addMetricValue calls append to it.
     */
    public void setMetricValues(@Nonnull final List<MetricValue> metricValues) {
        this.metricValues = metricValues;
    }

    public Metrics addMetricValue(@Nonnull final MetricValue metricValue) {
        if(metricValues==null) {
            metricValues = new ArrayList<>();
        }
        metricValues.add(metricValue);
        return this;
    }

}
