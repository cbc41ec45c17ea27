/*
 * Wraps one response-time sample into a single-value metrics batch named "token" and hands it to
 * the injected metrics publisher. The sample is in milliseconds and is tagged with its API use
 * case.
 */
package com.vmware.vidm.token.utils;

import com.vmware.vidm.common.metrics.model.MetricAttribute;
import com.vmware.vidm.common.metrics.model.MetricValue;
import com.vmware.vidm.common.metrics.model.Metrics;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("responseTimeMetricsPublisherToken")
public class ResponseTimeMetricsPublisher {
    private final static String DIMENSION_API_USE_CASE = "ApiUseCase";
    private static final String RESPONSE_TIME_METRIC = "ResponseTime";
    
    @Autowired
    private MetricsPublisher publisher;
    
    /**
     * The caller must give responseTime in milliseconds. A null value is passed to setValue
     * without any check. Each call builds a fresh metric value and batch, so calls share no state
     * apart from the publisher.
     */
    public void publishMetrics(final String apiUseCase, final Long responseTime) {
        MetricValue metricValue = new MetricValue(RESPONSE_TIME_METRIC, MetricValue.StandardUnit.Milliseconds);
        MetricAttribute metricAttribute = new MetricAttribute(DIMENSION_API_USE_CASE, apiUseCase);
        metricValue.addAttribute(metricAttribute);
        metricValue.setValue(responseTime);
        // The timestamp is the moment of publishing, not when the measured request began or ended.
        metricValue.withTimestamp(Date.from(Instant.now()));
        
        Metrics metrics = new Metrics("token");
        metrics.setMetricValues(Collections.singletonList(metricValue));
        
        publisher.publish(metrics);
    }
}
