package com.vmware.vidm.common.metrics.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * One data point of a metric: its name and unit, when it was taken, either a single value or a set of
 * statistics, the attributes (dimensions) it is recorded under and how finely it is stored.
 */
public class MetricValue {

    /**
     * Units of a metric value; the unit text is the constant's name.
     */
    public enum StandardUnit {
        Count,
        Milliseconds
    }

    /**
     * How finely the metric is stored: REGULAR by the minute, HIGH by the second.
     */
    public enum Resolution {
        REGULAR,
        HIGH
    }

    private final String name;
    private final String unit;
    private Double value;
    private MetricStatistics statistics;
    private Date timestamp;
    private List<MetricAttribute> attributes = new ArrayList<>();
    private Resolution storageResolution;

    public MetricValue(@Nonnull final String name, @Nonnull final StandardUnit unit) {
        this(name, unit.name());
    }

    public MetricValue(@Nonnull final String name, final String unit) {
        this.name = name;
        this.unit = unit;
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(final double value) {
        this.value = value;
    }

    public MetricValue withValue(final double value) {
        setValue(value);
        return this;
    }

    public MetricStatistics getStatistics() {
        return statistics;
    }

    public MetricValue withStatistics(final MetricStatistics statistics) {
        this.statistics = statistics;
        return this;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public MetricValue withTimestamp(final Date timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    /**
     * Never null unless set to null through {@link #withAttributes(List)}.
     */
    public List<MetricAttribute> getAttributes() {
        return attributes;
    }

    public MetricValue addAttribute(@Nonnull final MetricAttribute attribute) {
        if (attributes == null) {
            attributes = new ArrayList<>();
        }
        attributes.add(attribute);
        return this;
    }

    /**
     * Keeps the given list itself.
     */
    public MetricValue withAttributes(final List<MetricAttribute> attributes) {
        this.attributes = attributes;
        return this;
    }

    public Resolution getStorageResolution() {
        return storageResolution;
    }

    public MetricValue withStorageResolution(final Resolution storageResolution) {
        this.storageResolution = storageResolution;
        return this;
    }
}
