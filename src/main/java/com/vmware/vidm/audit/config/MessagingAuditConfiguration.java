/*
 * Supplies the audit publisher's tuning values from a commons-configuration source, using a
 * default for each key that is missing. Each getter reads its key on every call, so nothing is
 * cached in this class.
 */
package com.vmware.vidm.audit.config;

import jakarta.annotation.Nullable;

import java.util.Collections;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.MapConfiguration;

public class MessagingAuditConfiguration implements AuditConfiguration {

    private final Configuration configuration;

    public MessagingAuditConfiguration() {
        this(null);
    }

    public MessagingAuditConfiguration(@Nullable Configuration configuration) {
        // A null source becomes an empty MapConfiguration, so the getters never dereference null
        // and return only defaults.
        this.configuration = (configuration != null) ? configuration : new MapConfiguration(Collections.emptyMap());
    }

    @Override
    public int getPublisherQueueCapacity() {
        return configuration.getInt("audit.publisher.queue.capacity.int", DEFAULT_PUBLISHER_QUEUE_CAPACITY);
    }

    @Override
    public int getPublisherDispatcherThreshold() {
        // The threshold is derived from the capacity rather than read directly: capacity times a
        // factor (default 0.5), truncated toward zero. For example, capacity 1000 gives 500, and
        // capacity 7 gives 3.5, which becomes 3.
        return (int) (getPublisherQueueCapacity() * configuration.getDouble("audit.publisher.dispatcher.threshold.factor", 0.5));
    }

    @Override
    public long getDefaultPublisherDispatcherIntervalInMillis() {
        return configuration.getLong("audit.publisher.dispatcher.interval.min.millis", DEFAULT_PUBLISHER_DISPATCHER_INTERVAL_IN_MILLIS);
    }

    @Override
    public long getPublisherDispatcherMaxIntervalInMillis() {
        return configuration.getLong("audit.publisher.dispatcher.interval.max.millis", DEFAULT_PUBLISHER_DISPATCHER_MAX_INTERVAL_IN_MILLIS); // 5 minutes
    }

    @Override
    public int getPublisherAdapterTimeoutInSeconds() {
        return configuration.getInt("audit.publisher.adapter.timeout.seconds", DEFAULT_PUBLISHER_ADAPTER_TIMEOUT_IN_SECONDS);
    }

    @Override
    public int getPublisherMinThreadCount() {
        return configuration.getInt("audit.publisher.adapter.min.thread.count", DEFAULT_PUBLISHER_MIN_THREAD_COUNT);
    }

    @Override
    public int getPublisherMaxThreadCount() {
        return configuration.getInt("audit.publisher.adapter.max.thread.count", DEFAULT_PUBLISHER_MAX_THREAD_COUNT);
    }

    @Override
    public long getPublisherThreadKeepAliveSeconds() {
        return configuration.getLong("audit.publisher.adapter.thread.keepalive.seconds", DEFAULT_THREAD_KEEP_ALIVE_SECONDS);
    }

    @Override
    public boolean isAuditingDisabled() {
        // Auditing stays enabled unless "audit.disabled" is set to true.
        return configuration.getBoolean("audit.disabled", false);
    }

    @Override
    public String toString() {
        // The getters are called again here, so the string reflects the current values; the
        // thread-pool settings are not included.
        return "MessagingAuditConfiguration{"
                + "isAuditingDisabled=" + isAuditingDisabled()
                + ", queueCapacity=" + getPublisherQueueCapacity()
                + ", dispatcherThreshold=" + getPublisherDispatcherThreshold()
                + ", dispatcherInterval=" + getDefaultPublisherDispatcherIntervalInMillis()
                + "ms, dispatcherMaxInterval=" + getPublisherDispatcherMaxIntervalInMillis()
                + "ms, adapterTimeout=" + getPublisherAdapterTimeoutInSeconds()
                + "s}";
    }
}
