/*
 * Publishes one calculation-job count as a metric, or skips it when no publisher is configured.
 * Each call builds a single Count value named after the enum constant, tags it with the calculator
 * type, timestamps it with the current time and wraps it in a Metrics object under the service
 * name. A publish that reports failure is only logged; nothing is retried or thrown.
 */
package com.vmware.vidm.calculators.management.metrics;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.metrics.model.MetricAttribute;
import com.vmware.vidm.common.metrics.model.MetricValue;
import com.vmware.vidm.common.metrics.model.Metrics;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CalculatorMetricsUtil {

  private static final Logger log = LoggerFactory.getLogger(CalculatorMetricsUtil.class);

  @VisibleForTesting
  static final String CALCULATOR_TYPE_DIMENSION = "calculatorType"; // dimension name
  static final String SERVICE_NAME = "calculator";

  private CalculatorMetricsUtil() {}
  /**
   * The constant's name() becomes the metric name, so renaming a constant changes the published
   * metric name.
   */
  public enum CalculatorJobMetricName{LONG_RUNNING_JOBS,
                                      DELAYED_JOBS};
  /**
   * Publish calculator specific metrics
   *
   * @param calculatorType value of the type of the calculator
   * @param metricsPublisher instance of the configured metric publisher
   * @param count number of calculation jobs found
   * @param metricName name of the metric to publish
   */
  static void recordCalculationJobMetrics(final String calculatorType,
                                          @Nullable final MetricsPublisher metricsPublisher,
                                          final int count,
                                          final CalculatorJobMetricName metricName) {
    // A null publisher returns before any logging, so callers may pass a null publisher without
    // checks.
    if (metricsPublisher == null) {
      // metrics publisher is not configured; metrics are optional
      return;
    }

    log.debug("publishing {} metrics for calculation jobs:", metricName);

    publishMetrics(calculatorType, metricsPublisher, count, metricName);
  }

  private static void publishMetrics(final String calculatorType, final MetricsPublisher metricsPublisher,
                              final int count, final CalculatorJobMetricName calculatorJobMetricName) {
    // Example: DELAYED_JOBS with count 4 and calculator type "x" gives a Count value named
    // "DELAYED_JOBS" holding 4, with the attribute calculatorType set to "x".
    MetricValue metricValue = new MetricValue(calculatorJobMetricName.name(), MetricValue.StandardUnit.Count);
    MetricAttribute metricAttribute = new MetricAttribute(CALCULATOR_TYPE_DIMENSION,
                                                          calculatorType);
    metricValue.addAttribute(metricAttribute);
    metricValue.setValue(count);
    metricValue.withTimestamp(Date.from(Instant.now()));

    Metrics metrics = new Metrics(SERVICE_NAME);
    metrics.setMetricValues(Collections.singletonList(metricValue));

    // The boolean result is the only failure signal used here; a false result is logged and the
    // method returns normally.
    boolean successful = metricsPublisher.publish(metrics);

    if (successful != true) {
      log.error("Failed to publish metrics of type {}", calculatorJobMetricName);
    }
  }
}
