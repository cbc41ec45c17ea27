/*
 * Turns a throwable into an exception metric type and publishes one count tagged with that type,
 * unless the type is one of four user or client volume types that are dropped. getExceptionType
 * picks the type by checking instanceof in a fixed order and falls back to UNACCOUNTED.
 * publishMetrics then filters on the skip list and builds a single timestamped value for the
 * shared MetricsPublisher.
 */
package com.vmware.vidm.accesscontrol.metrics;

import com.vmware.vidm.accesscontrol.exceptions.DependentServiceNotAvailableException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.ActivationTokenException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.OAuth2Exception;
import com.vmware.vidm.common.metrics.model.MetricAttribute;
import com.vmware.vidm.common.metrics.model.MetricValue;
import com.vmware.vidm.common.metrics.model.Metrics;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExceptionMetricsPublisher {

    public static final String EXCEPTION_METRIC_TYPE = "ExceptionMetricType";
    private static final String EXCEPTION_VOLUME_METRIC = "ExceptionVolume";
    /**
     * Types in this list produce no metric at all; ActivationTokenException and
     * OAuth2ClientNotFoundException map to two of them, so those exceptions publish nothing.
     */
    private static final List<String> METRICS_NOT_TO_BE_PUBLISHED = List.of(
        OAuth2Exception.ExceptionMetricType.USER_EXCEPTION_LOW_VOLUME.name(),
        OAuth2Exception.ExceptionMetricType.USER_EXCEPTION_HIGH_VOLUME.name(),
        OAuth2Exception.ExceptionMetricType.CLIENT_EXCEPTION_LOW_VOLUME.name(),
        OAuth2Exception.ExceptionMetricType.CLIENT_EXCEPTION_HIGH_VOLUME.name());

    private static final Logger logger = LoggerFactory.getLogger(ExceptionMetricsPublisher.class);

    @Autowired
    private MetricsPublisher publisher;

    /**
     * Publish exception volume metrics based on type of Exception
     * This method does not publish metrics for exceptions whose type is one of
     * the user or client exception types listed in METRICS_NOT_TO_BE_PUBLISHED
     * @param throwable Exception for which metrics are published
     */
    public void publishMetrics(final Throwable throwable) {

        String exceptionMetricType = getExceptionType(throwable);

        if (METRICS_NOT_TO_BE_PUBLISHED.contains(exceptionMetricType)){
            return;
        }

        MetricValue metricValue = new MetricValue(EXCEPTION_VOLUME_METRIC, MetricValue.StandardUnit.Count);
        // The type travels as an attribute under ExceptionMetricType, so one ExceptionVolume
        // metric covers every exception type.
        MetricAttribute metricAttribute = new MetricAttribute(EXCEPTION_METRIC_TYPE, exceptionMetricType);
        metricValue.addAttribute(metricAttribute);
        metricValue.setValue(1.0);
        metricValue.withTimestamp(Date.from(Instant.now()));
        Metrics metrics = new Metrics("accesscontrol");
        metrics.setMetricValues(Collections.singletonList(metricValue));
        publisher.publish(metrics);
    }

    private String getExceptionType(Throwable throwable) {
        // Logged for every throwable, including those whose metric is later skipped.
        logger.info("Exception published of type {}", throwable.getClass().getSimpleName());
        // Any throwable that matches none of the branches below is published under UNACCOUNTED,
        // which is not in the skip list.
        String exceptionType = "UNACCOUNTED";
        // OAuth2Exception is checked first, so an instance of it always reports its own metric
        // type even if it also matches a later branch.
        if (throwable instanceof OAuth2Exception) {
            exceptionType = ((OAuth2Exception) throwable).getExceptionMetricType().name();
        } else if (throwable instanceof ServiceCommunicationException || throwable instanceof DependentServiceNotAvailableException) {
            exceptionType = OAuth2Exception.ExceptionMetricType.SERVICE_EXCEPTION.name();
        } else if (throwable instanceof ActivationTokenException) {
            exceptionType = OAuth2Exception.ExceptionMetricType.CLIENT_EXCEPTION_LOW_VOLUME.name();
        } else if (throwable instanceof OAuth2ClientNotFoundException) {
            exceptionType = OAuth2Exception.ExceptionMetricType.CLIENT_EXCEPTION_HIGH_VOLUME.name();
        }
        return exceptionType;
    }
}
