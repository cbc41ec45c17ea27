/*
 * Builds the metrics publishing beans. When federation.metricspublisher.type is aws, a
 * CloudWatch-backed MetricsPublisher is created with the configured publish interval and buffer
 * size. A lazily created ScheduledMetricsPublisher gathers federation metrics at a separate
 * interval and hands them to whichever MetricsPublisher bean is injected.
 */
package com.vmware.vidm.federation.config;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClientBuilder;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisherFactory;
import com.vmware.vidm.common.metrics.publisher.MetricsPublisherOptions;
import com.vmware.vidm.common.metrics.publisher.ScheduledMetricsPublisher;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class MetricsPublisherBeanConfiguration {
    private static final String METRICS_PUBLISHER_TYPE = "federation.metricspublisher.type";
    private static final String METRICS_PUBLISHER_TYPE_AWS = "aws";

    // The default value is set to 60 seconds.
    @Value("${federation.metrics.publishInterval:60000}")
    private long publishIntervalInMillis;

    // The default value is set to 30 seconds.
    @Value("${federation.metrics.scheduled.gather.interval:30000}")
    private long scheduledMetricsGatherIntervalMillis;

    /**
     * Number of metrics the publisher buffers, default 1000.
     */
    @Value("${federation.metrics.bufferSize:1000}")
    private int bufferSize;

    /**
     * The CloudWatch client starts from the standard builder, so credentials and any unset region
     * come from the SDK's usual lookup.
     */
    @Bean
    @ConditionalOnProperty(name = METRICS_PUBLISHER_TYPE, havingValue = METRICS_PUBLISHER_TYPE_AWS)
    public MetricsPublisher getCloudMetricsPublisher() {
        final MetricsPublisherOptions options = new MetricsPublisherOptions();
        options.setPublishIntervalMillis(publishIntervalInMillis);
        options.setMetricsBufferSize(bufferSize);

        // Load the default Cloudwatch client configuration
        AmazonCloudWatchClientBuilder amazonCloudWatchClientBuilder = AmazonCloudWatchClientBuilder.standard();

        // Configure the region explicitly when the current region is known
        final Region region = Regions.getCurrentRegion();
        // Regions.getCurrentRegion returns null when no current region can be determined. The
        // builder then keeps its default region resolution.
        if (region != null) {
            amazonCloudWatchClientBuilder = amazonCloudWatchClientBuilder.withRegion(region.getName());
        }

        final AmazonCloudWatch amazonCloudWatch = amazonCloudWatchClientBuilder.build();

        return new MetricsPublisherFactory().aCloudWatchMetricsPublisher(options, amazonCloudWatch);
    }

    /**
     * Scheduled publisher for the federation service that gathers metrics at the configured gather interval
     * and hands them to the given {@link MetricsPublisher}.
     */
    @Bean
    @Lazy
    public ScheduledMetricsPublisher scheduledMetricsPublisher(MetricsPublisher metricsPublisher) {
        // The gather interval is given in milliseconds and cast to whole seconds, truncating any
        // remainder: the default 30000 becomes 30, 1500 becomes 1, and anything under 1000 becomes
        // 0. Because of @Lazy, the bean is created only when first requested.
        return new ScheduledMetricsPublisher("federation",
                (int) TimeUnit.MILLISECONDS.toSeconds(scheduledMetricsGatherIntervalMillis), metricsPublisher);
    }
}
