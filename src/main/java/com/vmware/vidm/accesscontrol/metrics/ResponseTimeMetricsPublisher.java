/*
 * Publishes one response time value in milliseconds, tagged with the API use case name under the
 * ApiUseCase attribute, as a timestamped single-value Metrics batch labelled accesscontrol.
 */
package com.vmware.vidm.accesscontrol.metrics;

import com.vmware.vidm.common.metrics.model.MetricAttribute;
import com.vmware.vidm.common.metrics.model.MetricValue;
import com.vmware.vidm.common.metrics.model.Metrics;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ResponseTimeMetricsPublisher {

    /**
     * The aspect also uses this as the RoutingContext key where handlers store the ApiUseCase, so
     * the attribute name and that key are the same string.
     */
    public static final String API_USE_CASE = "ApiUseCase";
    private static final String RESPONSE_TIME_METRIC = "ResponseTime";

    @Autowired
    private MetricsPublisher publisher;

    public void publishMetrics(final String apiUseCase, final Long responseTime) {
        MetricValue metricValue = new MetricValue(RESPONSE_TIME_METRIC,
                MetricValue.StandardUnit.Milliseconds);
        MetricAttribute metricAttribute = new MetricAttribute(API_USE_CASE, apiUseCase);
        metricValue.addAttribute(metricAttribute);
        // responseTime is the caller's elapsed milliseconds, sent as is.
        metricValue.setValue(responseTime);
        metricValue.withTimestamp(Date.from(Instant.now()));
        Metrics metrics = new Metrics("accesscontrol");
        metrics.setMetricValues(Collections.singletonList(metricValue));
        publisher.publish(metrics);
    }

}
