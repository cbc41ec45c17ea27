/*
 * Declares the audit publisher tuning values as constants and exposes each through a default
 * getter, so an implementer overrides only the values it needs and inherits the rest. The
 * dispatcher threshold is read through the capacity getter, so overriding the capacity also moves
 * the threshold.
 */
package com.vmware.vidm.audit.config;

public interface AuditConfiguration {

    int DEFAULT_PUBLISHER_QUEUE_CAPACITY = 60000;
    /**
     * Interval values are in milliseconds; the default maximum is 300 times the default interval.
     */
    long DEFAULT_PUBLISHER_DISPATCHER_INTERVAL_IN_MILLIS = 1000;
    long DEFAULT_PUBLISHER_DISPATCHER_MAX_INTERVAL_IN_MILLIS = 300000; // 5 minutes
    int DEFAULT_PUBLISHER_ADAPTER_TIMEOUT_IN_SECONDS = 5;
    int DEFAULT_PUBLISHER_MIN_THREAD_COUNT = 25;
    int DEFAULT_PUBLISHER_MAX_THREAD_COUNT = 100;
    long DEFAULT_THREAD_KEEP_ALIVE_SECONDS = 30;

    default int getPublisherQueueCapacity() {
        return DEFAULT_PUBLISHER_QUEUE_CAPACITY;
    }

    /**
     * By default, set to 50% of the publisher queue capacity.
     */
    default int getPublisherDispatcherThreshold() {
        // Integer division rounds down: the default 60000 gives 30000, and an overridden capacity
        // of 7 gives 3.
        return getPublisherQueueCapacity() / 2;
    }

    default long getDefaultPublisherDispatcherIntervalInMillis() {
        return DEFAULT_PUBLISHER_DISPATCHER_INTERVAL_IN_MILLIS;
    }

    default long getPublisherDispatcherMaxIntervalInMillis() {
        return DEFAULT_PUBLISHER_DISPATCHER_MAX_INTERVAL_IN_MILLIS;
    }

    default int getPublisherAdapterTimeoutInSeconds() {
        return DEFAULT_PUBLISHER_ADAPTER_TIMEOUT_IN_SECONDS;
    }

    default int getPublisherMinThreadCount() {
        return DEFAULT_PUBLISHER_MIN_THREAD_COUNT;
    }

    default int getPublisherMaxThreadCount() {
        return DEFAULT_PUBLISHER_MAX_THREAD_COUNT;
    }

    default long getPublisherThreadKeepAliveSeconds() {
        return DEFAULT_THREAD_KEEP_ALIVE_SECONDS;
    }

    /**
     * Allow auditing disabling.
     *
     * By default - no auditing disabling (auditing enabled).
     */
    default boolean isAuditingDisabled() {
        return false;
    }
}
