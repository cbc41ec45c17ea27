/*
 * Turns one Metrics batch into a single CloudWatch PutMetricDataRequest. The namespace is the
 * prefix joined to the service name, and each MetricValue becomes one MetricDatum through
 * toMetricDatum, which calls toStatisticSet and toDimension for its nested parts. The only state
 * is the prefix, fixed at construction.
 */
package com.vmware.vidm.common.metrics.converters;

import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;
import com.amazonaws.services.cloudwatch.model.StatisticSet;
import com.vmware.vidm.common.metrics.model.MetricAttribute;
import com.vmware.vidm.common.metrics.model.MetricStatistics;
import com.vmware.vidm.common.metrics.model.MetricValue;
import com.vmware.vidm.common.metrics.model.Metrics;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.stream.Collectors;

public class CloudWatchConverter {

    private static final String VIDM_NAME_SPACE_PREFIX = "VIDM.";

    private final String namespacePrefix;

    /**
     * Uses the "VIDM." prefix, so service name "Auth" gives namespace "VIDM.Auth".
     */
    public CloudWatchConverter() {
        this(VIDM_NAME_SPACE_PREFIX);
    }

    public CloudWatchConverter(final String namespacePrefix) {
        this.namespacePrefix = namespacePrefix;
    }

    public PutMetricDataRequest toPutRequest(@Nonnull final Metrics metrics) {
        PutMetricDataRequest putRequest = new PutMetricDataRequest();
        putRequest.setNamespace(namespacePrefix + metrics.getServiceName());
        // Keeps the input order and produces one datum per metric value; an empty collection gives
        // an empty metric data list.
        putRequest.setMetricData(
                metrics.getMetricValues()
                        .stream()
                        .map(this::toMetricDatum)
                        .collect(Collectors.toList()));
        return putRequest;
    }

    @Nonnull
    private MetricDatum toMetricDatum(@Nonnull final MetricValue metricValue) {
        MetricDatum metricDatum = new MetricDatum();
        metricDatum.setMetricName(metricValue.getName());
        metricDatum.setUnit(metricValue.getUnit());
        metricDatum.setTimestamp(metricValue.getTimestamp());
        // A datum carries either a statistic set or a single value, never both; when statistics
        // are present, getValue is ignored.
        if (metricValue.getStatistics() != null) {
            metricDatum.setStatisticValues(toStatisticSet(metricValue.getStatistics()));
        } else {
            metricDatum.setValue(metricValue.getValue());
        }
        // Null attributes leave the dimensions unset instead of setting an empty list.
        if (metricValue.getAttributes() != null) {
            metricDatum.setDimensions(
                    metricValue.getAttributes()
                            .stream()
                            .map(this::toDimension)
                            .collect(Collectors.toList()));
        }
        // REGULAR maps to 60 (one-minute storage) and HIGH maps to 1 (one-second storage). A null
        // resolution or any other constant leaves the field unset, so CloudWatch applies its own
        // default.
        MetricValue.Resolution resolution = metricValue.getStorageResolution();
        if (resolution != null) {
            switch (resolution) {
                case REGULAR:
                    metricDatum.setStorageResolution(60);
                    break;
                case HIGH:
                    metricDatum.setStorageResolution(1);
                    break;
                default:
                    // Take the default - don't set the storage resolution
                    break;
            }
        }
        return metricDatum;
    }

    @Nonnull
    private StatisticSet toStatisticSet(@Nonnull final MetricStatistics metricStatistics) {
        // Copies the four aggregates field by field, with no checks that min is at most max or
        // that the count is positive.
        StatisticSet statisticSet = new StatisticSet();
        statisticSet.setMaximum(metricStatistics.getMax());
        statisticSet.setMinimum(metricStatistics.getMin());
        statisticSet.setSampleCount(metricStatistics.getSampleCount());
        statisticSet.setSum(metricStatistics.getSum());
        return statisticSet;
    }

    @Nonnull
    private Dimension toDimension(@Nonnull final MetricAttribute metricAttribute) {
        return new Dimension()
                .withName(metricAttribute.getName())
                .withValue(metricAttribute.getValue());
    }
}
