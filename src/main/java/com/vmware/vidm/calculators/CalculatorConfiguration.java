/*
 * Settings for a calculator, where each getter has a matching DEFAULT_ constant. Constants on an
 * interface are implicitly public static final, so every implementation shares them. The defaults
 * include a five-second producer and heartbeat frequency, a capacity of 1, at most 100 queued jobs
 * and a ten-minute in-queue message expiry.
 */
package com.vmware.vidm.calculators;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

public interface CalculatorConfiguration {
    boolean DEFAULT_ENABLED = true;
    Duration DEFAULT_PRODUCER_FREQUENCY = Duration.ofSeconds(5);
    Duration DEFAULT_EXPIRATION_STATE_TRANSITION_DELAY = Duration.ofMinutes(1);
    int DEFAULT_CAPACITY = 1;
    Duration DEFAULT_HEARTBEAT_FREQUENCY = Duration.ofSeconds(5);
    Duration DEFAULT_INQUEUE_MESSAGE_EXPIRATION = Duration.ofMinutes(10);
    int DEFAULT_INQUEUE_JOBS_LIMIT = 100;
    Duration DEFAULT_MAX_LAST_PROCESSED_TIME_THRESHOLD = Duration.ofHours(1);
    Duration DEFAULT_DRIFT_TIME = Duration.ofSeconds(5);
    /**
     * Empty and unmodifiable, so any attempt to add entries to this default throws
     * UnsupportedOperationException.
     */
    Map<String, String> DEFAULT_CONFIGURATION = Collections.unmodifiableMap(Collections.emptyMap());
    Duration DEFAULT_WAIT_FOR_RETRY_SUCCESS_WITH_ERRORS = Duration.ofMinutes(2);
    Duration DEFAULT_DELAYED_JOB_THRESHOLD = Duration.ofMinutes(5);
    Duration DEFAULT_LONG_RUNNING_JOB_THRESHOLD = Duration.ofMinutes(15);

    boolean isEnabled();
    Duration getProducerFrequency();
    Duration getExpiredStateTransitionDelay();
    int getCapacity();
    Duration getHeartbeatFrequency();
    Duration getInQueueMessageExpiration();
    int getInQueueJobsLimit();
    Duration getMaxLastProcessedTimeThreshold();
    Duration getDriftTime();
    Map<String, String> getConfiguration();
    Duration getWaitIntervalForSuccessWithErrors();
    Duration getDelayedJobThreshold();
    Duration getLongRunningJobThreshold();
}
