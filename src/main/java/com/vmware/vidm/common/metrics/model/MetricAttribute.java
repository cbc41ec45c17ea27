/*
 * Holds one name and value pair in final fields set once by the constructor; neither is checked
 * for null.
 */
package com.vmware.vidm.common.metrics.model;

/**
 * A named dimension of a metric value, e.g. ExceptionType=Timeout.
 */
public class MetricAttribute {

    private final String name;
    private final String value;

    public MetricAttribute(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null part prints as the text null.
        return name + "=" + value;
    }
}
