/*
 * Thin factory whose methods each forward to the matching CloudWatchPublisher constructor. Fewer
 * arguments mean more defaults: default options, a client built for the current region, and,
 * unless a Vertx is passed, a new Vertx owned by the publisher and closed on its shutdown.
 */
package com.vmware.vidm.common.metrics.publisher;

import com.amazonaws.services.cloudwatch.AmazonCloudWatch;

import io.vertx.core.Vertx;

import jakarta.annotation.Nonnull;

public class MetricsPublisherFactory {

    public MetricsPublisher aDefaultMetricsPublisher() {
        return new CloudWatchPublisher();
    }

    public MetricsPublisher aCloudWatchMetricsPublisher(
            @Nonnull final MetricsPublisherOptions options) {
        return new CloudWatchPublisher(options);
    }

    public MetricsPublisher aCloudWatchMetricsPublisher(
            @Nonnull final MetricsPublisherOptions options,
            @Nonnull final AmazonCloudWatch cloudWatchClient) {
        return new CloudWatchPublisher(options, cloudWatchClient);
    }

    /**
     * The Vertx given here stays the caller's, and the publisher's shutdown leaves it open.
     */
    public MetricsPublisher aCloudWatchMetricsPublisher(
            @Nonnull final Vertx vertx,
            @Nonnull final MetricsPublisherOptions options,
            @Nonnull final AmazonCloudWatch cloudWatchClient) {
        return new CloudWatchPublisher(vertx, options, cloudWatchClient);
    }
}
