/*
 * Records one token validation failure: it logs the failure at warn level and, when a publisher is
 * supplied, publishes a single count metric tagged with the failure's enum name.
 * recordTokenValidationFailure is the entry point and hands off to publishMetrics.
 */
package com.vmware.vidm.common.auth.token.metrics;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.metrics.model.MetricAttribute;
import com.vmware.vidm.common.metrics.model.MetricValue;
import com.vmware.vidm.common.metrics.model.Metrics;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

/**
 * Util class for recording AuthToken validation failure metrics.
 */
@Slf4j
public final class TokenMetricsUtil {

    @VisibleForTesting
    static final String TOKEN_VALIDATION_METER_NAME = "TokenValidationFailures";
    static final String CATEGORY = "category";
    static final String SERVICE_NAME = "common";

    /**
     * Private constructor to prevent instantiation.
     */
    private TokenMetricsUtil() {
    }

    public static void recordTokenValidationFailure(final MetricsPublisher metricsPublisher, final TokenValidationFailure failure) {

        log.warn("TokenValidationFailed: {} ", failure);
        // A null publisher means logging only; no metric is built.
        if (null == metricsPublisher) {
            return;
        }
        // The enum constant name becomes the category attribute value.
        publishMetrics(metricsPublisher, failure.name());
    }

    public enum TokenValidationFailure {
        PARSING_ERROR,
        SIGNATURE_VALIDATION_FAILED,
        PUBLIC_KEY_FETCH_FAILED,
        REVOKED,
        ISSUER_MISMATCH,
        MISSING_SERVICE_TOKEN,
        MISSING_REQUIRED_SCOPE,
        OTA_REDEMPTION_FAILED, FINGERPRINT_VALIDATION_FAILED, INVALID_TOKEN
    }

    static void publishMetrics(final MetricsPublisher metricsPublisher, final String failure) {
        // Each call publishes a count of 1.0 with a "category" attribute, timestamped at the
        // current instant; for example REVOKED yields one TokenValidationFailures sample with
        // category=REVOKED under service "common".
        MetricValue metricValue = new MetricValue(TOKEN_VALIDATION_METER_NAME, MetricValue.StandardUnit.Count);
        MetricAttribute metricAttribute = new MetricAttribute(CATEGORY, failure);
        metricValue.addAttribute(metricAttribute);
        metricValue.setValue(1.0);
        metricValue.withTimestamp(Date.from(Instant.now()));

        Metrics metrics = new Metrics(SERVICE_NAME);
        metrics.setMetricValues(Collections.singletonList(metricValue));
        metricsPublisher.publish(metrics);
    }
}
