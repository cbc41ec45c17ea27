package com.vmware.vidm.common.reminders;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.metrics.model.MetricAttribute;
import com.vmware.vidm.common.metrics.model.MetricValue;
import com.vmware.vidm.common.metrics.model.Metrics;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service that reports the count of reminder background task failures as a single metric.
 * Each call builds a Count value named RemindersBackgroundTaskException with the ExceptionType
 * dimension set to ReminderPublisherTaskFailure. It wraps that value in the caller's namespace,
 * hands it to MetricsPublisher, and returns and logs the publisher's status.
 */
@Service
public class ReminderMetricsPublisherService {

  private static final Logger log = LoggerFactory.getLogger(ReminderMetricsPublisherService.class);
  static final String REMINDER_BACKGROUND_TASK_FAILURES_METRIC_NAME = "RemindersBackgroundTaskException";
  static final String REMINDER_PUBLISHER_TASK_FAILURE = "ReminderPublisherTaskFailure";
  static final String EXCEPTION_TYPE_DIMENSION = "ExceptionType";
  @Autowired
  private MetricsPublisher metricsPublisher;

  @VisibleForTesting
  protected ReminderMetricsPublisherService(MetricsPublisher metricsPublisher) {
    this.metricsPublisher = metricsPublisher;
  }

  /**
   * Package-private. Given a count of 3, one value of 3 is published under metricNameSpace.
   * Anything publish throws is not caught here and reaches the caller.
   */
  boolean publishMetricsOnBackgroundTaskCompletion(String metricNameSpace, int countSuccessReminderEventExceptions) {

    MetricValue metricValue = new MetricValue(REMINDER_BACKGROUND_TASK_FAILURES_METRIC_NAME,
        MetricValue.StandardUnit.Count);
    MetricAttribute metricAttribute = new MetricAttribute(EXCEPTION_TYPE_DIMENSION, REMINDER_PUBLISHER_TASK_FAILURE);
    metricValue.addAttribute(metricAttribute);
    metricValue.setValue(countSuccessReminderEventExceptions);
    // The timestamp is the moment of publishing, not when the failures occurred.
    metricValue.withTimestamp(Date.from(Instant.now()));

    Metrics metrics = new Metrics(metricNameSpace);
    // A singleton list, so each call publishes exactly one metric value.
    metrics.setMetricValues(Collections.singletonList(metricValue));

    // Only the boolean from publish decides the debug or error log and the return value.
    boolean publishStatus = metricsPublisher.publish(metrics);
    if (publishStatus) {
      log.debug("Published Metric {} with exception type {} with exceptionCount {} ",
          REMINDER_BACKGROUND_TASK_FAILURES_METRIC_NAME, REMINDER_PUBLISHER_TASK_FAILURE,
          countSuccessReminderEventExceptions);
      return true;
    } else {
      log.error("Failed to publish Metric {} with exception type {} with exceptionCount {}",
          REMINDER_BACKGROUND_TASK_FAILURES_METRIC_NAME, REMINDER_PUBLISHER_TASK_FAILURE,
          countSuccessReminderEventExceptions);
      return false;
    }
  }
}
