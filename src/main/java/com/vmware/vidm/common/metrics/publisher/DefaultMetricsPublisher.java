/*
 * Publishes metrics by logging them at info level, turned into text by a pluggable serializer that
 * defaults to String.valueOf; publish reports success in every case.
 */
package com.vmware.vidm.common.metrics.publisher;

import com.vmware.vidm.common.metrics.model.Metrics;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMetricsPublisher implements MetricsPublisher {

    private static final Logger log = LoggerFactory.getLogger(DefaultMetricsPublisher.class);
    private final Function<Metrics, String> serializer;

    public DefaultMetricsPublisher() {
        // String.valueOf logs the object's toString form.
        this(String::valueOf);
    }

    public DefaultMetricsPublisher(Function<Metrics, String> serializer) {
        if(serializer==null) {
            throw new IllegalArgumentException("serialzier is null.");
        }
        this.serializer = serializer;
    }

    @Override
    public boolean publish(Metrics metrics) {
        // The check skips serializing when info logging is off.
        if(log.isInfoEnabled()) {
            log.info("Metric published: {}", serializer.apply(metrics));
        }
        return true;
    }
}
