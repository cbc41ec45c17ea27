/*
 * Turns parameter values into strings by OpenAPI-style collection schemes and publishes EECache
 * hit and miss counts. asStrings chooses between asString, join and getDelimiter, and join calls
 * asString on each element, so nested collections flatten recursively. getKeySpace and
 * publishEECacheMetrics are separate helpers: the first resolves a key-space name, the second
 * records a cache lookup's outcome and returns it unchanged. Every method is static and keeps no
 * state.
 */
package com.vmware.vidm.common.gateway.mesh.util;

import com.vmware.vidm.common.metrics.model.MetricAttribute;
import com.vmware.vidm.common.metrics.model.MetricValue;
import com.vmware.vidm.common.metrics.model.Metrics;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.Date;
import java.util.Optional;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

public class CodegenOperationsSupport {

    private static final String METRIC_DIMENSION_SERVICE = "Service";
    private static final String METRIC_DIMENSION_KEYSPACE = "KeySpace";

    private static final String METRIC_NAMESPACE_EE_CACHE = "EECache";
    private static final String METRIC_NAME_MISSES = "Misses";
    private static final String METRIC_NAME_HITS = "Hits";

    /**
     * Null gives an empty array. An Iterable with a non-blank scheme gives one string per element
     * for "multi", otherwise one joined string. Anything else, including an Iterable with a blank
     * scheme, goes through asString. For example, the list [1,2] gives {"1|2"} with "pipes" and
     * {"1","2"} with "multi".
     */
    @Nonnull
    public static String[] asStrings(@Nullable final Object value, @Nonnull final String scheme) {

        if (value == null) {
            return new String[0];
        }

        if (value instanceof Iterable && StringUtils.isNotBlank(scheme)) {

            if ("multi".equals(scheme)) {
                return (String[]) StreamSupport.stream(((Iterable) value).spliterator(), false).map(CodegenOperationsSupport::asString).toArray(String[]::new);
            }

            return new String[]{ join((Iterable) value, getDelimiter(scheme)) };
        }

        return new String[]{ asString(value) };
    }

    @Nonnull
    public static String asString(@Nullable final Object value) {

        if (value == null) {
            return "";
        }

        // Joins with a comma regardless of scheme. Nested iterables are flattened the same way
        // through join.
        if (value instanceof Iterable) {
            return join((Iterable) value, ",");
        }

        return String.valueOf(value);
    }

    @Nonnull
    public static String join(@Nullable final Iterable<?> values, String delimiter) {
        // Each element passes through asString, so a null element becomes an empty string:
        // [a,null,b] with "," gives "a,,b".
        return StringUtils.join(StreamSupport.stream(values.spliterator(), false).map(CodegenOperationsSupport::asString).iterator(), delimiter);
    }

    @Nonnull
    public static String getDelimiter(@Nonnull final String scheme) {

        // Any unrecognised scheme, including "multi", falls through to the comma delimiter shared
        // with "csv".
        switch (scheme) {
            case "csv":
            default:
                return ",";
            case "ssv":
                return " ";
            case "tsv":
                return "\t";
            case "pipes":
                return "|";
        }
    }

    /**
     * A null or blank keySpace falls back to keyPattern, and a 300-character result keeps only its
     * first 255 characters.
     */
    public static String getKeySpace(String keySpace, String keyPattern) {
        // truncated to at most 255 characters
        final String resolved = Optional.ofNullable(keySpace).filter(StringUtils::isNotBlank).orElse(keyPattern);
        return resolved.substring(0, Math.min(255, resolved.length()));
    }

    /**
     * Records one count of 1.0, named Hits when result is present and Misses otherwise. The count
     * goes under both Service plus KeySpace and Service alone. Nothing is published when the
     * publisher is null or service or keySpace is blank.
     */
    public static <T> Optional<T> publishEECacheMetrics(@Nullable final MetricsPublisher publisher, @Nullable final String service, @Nullable final String keySpace, Optional<T> result) {

        if (publisher != null && StringUtils.isNotBlank(service) && StringUtils.isNotBlank(keySpace)) {
            final String metricName = result.isPresent() ? METRIC_NAME_HITS : METRIC_NAME_MISSES;
            publisher.publish(new Metrics(METRIC_NAMESPACE_EE_CACHE)
                .addMetricValue(new MetricValue(metricName, MetricValue.StandardUnit.Count)
                    .addAttribute(new MetricAttribute(METRIC_DIMENSION_SERVICE, service))
                    .addAttribute(new MetricAttribute(METRIC_DIMENSION_KEYSPACE, keySpace))
                    .withValue(1.0)
                    .withTimestamp(Date.from(Instant.now())))
                .addMetricValue(new MetricValue(metricName, MetricValue.StandardUnit.Count)
                    .addAttribute(new MetricAttribute(METRIC_DIMENSION_SERVICE, service))
                    .withValue(1.0)
                    .withTimestamp(Date.from(Instant.now()))));
        }

        return result;
    }

}
