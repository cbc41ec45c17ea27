package com.vmware.vidm.usergroup.utils;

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
 * Publishes the usergroup service's exception counters. Each call sends one Count metric of value 1,
 * named ExceptionVolume in the usergroup namespace and tagged with the kind of failure. A failed
 * publish is only logged, never thrown.
 */
@Service
public class MetricsPublisherService {

    private static final Logger log = LoggerFactory.getLogger(MetricsPublisherService.class);

    static final String NAMESPACE = "usergroup";
    static final String EXCEPTION_VOLUME_METRIC = "ExceptionVolume";
    static final String EXCEPTION_METRIC_TYPE = "ExceptionMetricType";
    static final String BACKGROUND_JOB_DIMENSION = "BackgroundJob";
    static final String EXCEPTION_TYPE_DIMENSION = "ExceptionType";

    static final String DATASTORE_EXCEPTION = "DatastoreException";
    static final String CALCULATOR_EXCEPTION = "CalculatorException";
    static final String OUTBOUND_CONNECTION_FAILED_EXCEPTION = "OutboundConnectionFailedException";
    static final String BACKGROUND_JOB_EXCEPTION = "BackgroundJobException";

    private final MetricsPublisher metricsPublisher;

    @Autowired
    public MetricsPublisherService(MetricsPublisher metricsPublisher) {
        this.metricsPublisher = metricsPublisher;
    }

    /**
     * Counts an unexpected failure in a data service.
     */
    public boolean publishDatastoreExceptionMetric() {
        return publish(exceptionMetric(DATASTORE_EXCEPTION));
    }

    /**
     * Counts a failure of a calculator run.
     */
    public boolean publishCalculatorExceptionMetric() {
        return publish(exceptionMetric(CALCULATOR_EXCEPTION));
    }

    /**
     * Counts a connection failure to an outbound provisioning target that lasted past its grace
     * period.
     */
    public boolean publishOutboundConnectionFailedExceptionMetric() {
        return publish(exceptionMetric(OUTBOUND_CONNECTION_FAILED_EXCEPTION));
    }

    /**
     * Counts a failure of the named background job, tagged with the job name and the simple class
     * name of the failure (or "Unknown" when none is given).
     */
    public boolean publishBackgroundJobExceptionMetric(String jobName, Throwable throwable) {
        MetricValue metricValue = exceptionMetric(BACKGROUND_JOB_EXCEPTION);
        metricValue.addAttribute(new MetricAttribute(BACKGROUND_JOB_DIMENSION, jobName));
        metricValue.addAttribute(new MetricAttribute(EXCEPTION_TYPE_DIMENSION,
                throwable == null ? "Unknown" : throwable.getClass().getSimpleName()));
        return publish(metricValue);
    }

    private MetricValue exceptionMetric(String exceptionMetricType) {
        MetricValue metricValue = new MetricValue(EXCEPTION_VOLUME_METRIC, MetricValue.StandardUnit.Count);
        metricValue.addAttribute(new MetricAttribute(EXCEPTION_METRIC_TYPE, exceptionMetricType));
        metricValue.setValue(1.0);
        metricValue.withTimestamp(Date.from(Instant.now()));
        return metricValue;
    }

    private boolean publish(MetricValue metricValue) {
        Metrics metrics = new Metrics(NAMESPACE);
        metrics.setMetricValues(Collections.singletonList(metricValue));
        try {
            boolean published = metricsPublisher.publish(metrics);
            if (!published) {
                log.error("Failed to publish metric {} with attributes {}", metricValue.getName(), metricValue.getAttributes());
            }
            return published;
        } catch (RuntimeException e) {
            log.error("Failed to publish metric {}", metricValue.getName(), e);
            return false;
        }
    }
}
