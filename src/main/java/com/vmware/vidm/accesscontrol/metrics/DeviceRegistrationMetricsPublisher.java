/*
 * Publishes one timestamped count of 1 each time a device registration succeeds, wrapping it in a
 * Metrics batch labelled accesscontrol and handing it to the injected MetricsPublisher; the class
 * keeps no state besides that publisher.
 */
package com.vmware.vidm.accesscontrol.metrics;

import com.vmware.vidm.common.metrics.model.MetricValue;
import com.vmware.vidm.common.metrics.model.Metrics;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeviceRegistrationMetricsPublisher {

    public static final String DEVICE_REGISTER_SUCCESS = "DeviceRegisterSuccessCount";

    @Autowired
    private MetricsPublisher publisher;

    /**
     * Publish metrics to indicate a successful device registration
     */
    public void publishSuccessfulDeviceRegistrationMetrics() {
        MetricValue metricValue = new MetricValue(DEVICE_REGISTER_SUCCESS, MetricValue.StandardUnit.Count);
        // Each call reports a single event, so the value sent is always one.
        metricValue.setValue(1.0);
        metricValue.withTimestamp(Date.from(Instant.now()));
        Metrics metrics = new Metrics("accesscontrol");
        metrics.setMetricValues(Collections.singletonList(metricValue));
        publisher.publish(metrics);
    }

}
