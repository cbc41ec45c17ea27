/*
 * Persists one calculator's scheduling and queueing settings as a JPA entity, with one row per
 * calculator type, and exposes them through the CalculatorConfiguration interface. Each field
 * starts at a default constant reached through that interface, so a newly constructed object is a
 * complete configuration before anything is set. Values change through plain setters or through
 * chained with* methods, which change this same instance and return it. Equality and hashing cover
 * every field, not only the key.
 */
package com.vmware.vidm.calculators.runtime.rds.entities;

import com.vmware.vidm.calculators.CalculatorConfiguration;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;

@Entity(name = "CalculatorConfiguration")
@Table(name = "CALC_LIB_CalculatorConfiguration")
public class CalculatorConfigurationDb implements CalculatorConfiguration {

    /**
     * The calculator type string is the primary key, which is why
     * CalculatorConfigurationRepository is keyed by String; saving a second configuration with the
     * same type targets the same row.
     */
    @Id
    private String type;
    /**
     * New configurations start enabled, and isEnabled returns this flag as it is.
     */
    private boolean enabled = true;
    private Duration producerFrequency = DEFAULT_PRODUCER_FREQUENCY;
    private Duration expiredStateTransitionDelay = DEFAULT_EXPIRATION_STATE_TRANSITION_DELAY;
    /**
     * Defaults to 1; nothing here checks it, so zero or negative values pass through the setter
     * and withCapacity unchanged.
     */
    private int capacity = 1;
    private Duration heartbeatFrequency = DEFAULT_HEARTBEAT_FREQUENCY;
    private Duration inQueueMessageExpiration = DEFAULT_INQUEUE_MESSAGE_EXPIRATION;
    /**
     * Defaults to 100 and, like capacity, is stored and returned as given.
     */
    private int inQueueJobsLimit = 100;
    private Duration maxLastProcessedTimeThreshold = DEFAULT_MAX_LAST_PROCESSED_TIME_THRESHOLD;
    private Duration driftTime = DEFAULT_DRIFT_TIME;
    /**
     * Starts out referring to the DEFAULT_CONFIGURATION object itself rather than a copy of it,
     * until setConfiguration or withConfiguration replaces the reference.
     */
    private Map<String, String> configuration = DEFAULT_CONFIGURATION;
    private Duration waitIntervalForSuccessWithErrors = DEFAULT_WAIT_FOR_RETRY_SUCCESS_WITH_ERRORS;

    private Duration longRunningJobThreshold = DEFAULT_LONG_RUNNING_JOB_THRESHOLD;

    private Duration delayedJobThreshold = DEFAULT_DELAYED_JOB_THRESHOLD;

    @Override
    public Duration getDelayedJobThreshold() {
        // A null set or loaded value yields DEFAULT_DELAYED_JOB_THRESHOLD instead, so callers see
        // null here only if that constant is itself null.
        return delayedJobThreshold == null ? DEFAULT_DELAYED_JOB_THRESHOLD : delayedJobThreshold;
    }

    /**
     * Stores the value as given, null included; the getter above substitutes the default for null.
     */
    public void setDelayedJobThreshold(Duration delayedJobThresholdInMinutes) {
        this.delayedJobThreshold = delayedJobThresholdInMinutes;
    }

    @Override
    public Duration getLongRunningJobThreshold() {
        // Uses the same null fallback as getDelayedJobThreshold, with
        // DEFAULT_LONG_RUNNING_JOB_THRESHOLD as the default.
        return longRunningJobThreshold == null ? DEFAULT_LONG_RUNNING_JOB_THRESHOLD : longRunningJobThreshold;
    }

    public void setLongRunningJobThreshold(Duration longRunningJobThresholdInMinutes) {
        this.longRunningJobThreshold = longRunningJobThresholdInMinutes;
    }

    /**
     * JPA needs this no-argument constructor to build entities from rows; the field initializers
     * supply every default before the body runs.
     */
    public CalculatorConfigurationDb() {
    }

    /**
     * Builds a default configuration for the given type: this() adds nothing beyond the field
     * initializers, so only the key differs from a no-argument instance.
     */
    public CalculatorConfigurationDb(String type) {
        this();
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Duration getProducerFrequency() {
        // Returned as stored: unlike the two threshold getters, a null set here reaches the caller
        // as null, and the same holds for the other getters below.
        return producerFrequency;
    }

    public void setProducerFrequency(Duration producerFrequency) {
        this.producerFrequency = producerFrequency;
    }

    @Override
    public Duration getExpiredStateTransitionDelay() {
        return expiredStateTransitionDelay;
    }

    public void setExpiredStateTransitionDelay(Duration expiredStateTransitionDelay) {
        this.expiredStateTransitionDelay = expiredStateTransitionDelay;
    }

    @Override
    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public Duration getHeartbeatFrequency() {
        return heartbeatFrequency;
    }

    public void setHeartbeatFrequency(Duration heartbeatFrequency) {
        this.heartbeatFrequency = heartbeatFrequency;
    }

    @Override
    public Duration getInQueueMessageExpiration() {
        return inQueueMessageExpiration;
    }

    public void setInQueueMessageExpiration(Duration inQueueMessageExpiration) {
        this.inQueueMessageExpiration = inQueueMessageExpiration;
    }

    @Override
    public int getInQueueJobsLimit() {
        return inQueueJobsLimit;
    }

    public void setInQueueJobsLimit(int inQueueJobsLimit) {
        this.inQueueJobsLimit = inQueueJobsLimit;
    }

    @Override
    public Duration getMaxLastProcessedTimeThreshold() {
        return maxLastProcessedTimeThreshold;
    }

    public void setMaxLastProcessedTimeThreshold(Duration maxLastProcessedTimeThreshold) {
        this.maxLastProcessedTimeThreshold = maxLastProcessedTimeThreshold;
    }

    @Override
    public Duration getDriftTime() {
        return driftTime;
    }

    public void setDriftTime(Duration driftTime) {
        this.driftTime = driftTime;
    }

    @Override
    public Map<String, String> getConfiguration() {
        // Returns the stored map reference itself, so changes a caller makes to it are visible
        // through this object.
        return configuration;
    }

    public void setConfiguration(Map<String, String> configuration) {
        this.configuration = configuration;
    }

    @Override
    public Duration getWaitIntervalForSuccessWithErrors() {
        return waitIntervalForSuccessWithErrors;
    }

    public void setWaitIntervalForSuccessWithErrors(Duration waitIntervalForSuccessWithErrors) {
        this.waitIntervalForSuccessWithErrors = waitIntervalForSuccessWithErrors;
    }

    /**
     * Each with* method sets one field and returns this same instance for chaining, e.g. new
     * CalculatorConfigurationDb("t").withCapacity(2).withEnabled(false); no copy is made.
     */
    public CalculatorConfigurationDb withType(String type) {
        this.type = type;
        return this;
    }

    public CalculatorConfigurationDb withEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public CalculatorConfigurationDb withProducerFrequency(Duration producerFrequency) {
        this.producerFrequency = producerFrequency;
        return this;
    }

    public CalculatorConfigurationDb withExpiredStateTransitionDelay(Duration expiredStateTransitionDelay) {
        this.expiredStateTransitionDelay = expiredStateTransitionDelay;
        return this;
    }

    public CalculatorConfigurationDb withCapacity(int capacity) {
        this.capacity = capacity;
        return this;
    }

    public CalculatorConfigurationDb withHeartbeatFrequency(Duration heartbeatFrequency) {
        this.heartbeatFrequency = heartbeatFrequency;
        return this;
    }

    public CalculatorConfigurationDb withInQueueMessageExpiration(Duration inQueueMessageExpiration) {
        this.inQueueMessageExpiration = inQueueMessageExpiration;
        return this;
    }

    public CalculatorConfigurationDb withInQueueJobsLimit(int inQueueJobsLimit) {
        this.inQueueJobsLimit = inQueueJobsLimit;
        return this;
    }

    public CalculatorConfigurationDb withMaxLastProcessedTimeThreshold(Duration maxLastProcessedTimeThreshold) {
        this.maxLastProcessedTimeThreshold = maxLastProcessedTimeThreshold;
        return this;
    }

    public CalculatorConfigurationDb withDriftTime(Duration driftTime) {
        this.driftTime = driftTime;
        return this;
    }

    public CalculatorConfigurationDb withConfiguration(Map<String, String> configuration) {
        this.configuration = configuration;
        return this;
    }

    public CalculatorConfigurationDb withWaitIntervalForSuccessWithErrors(Duration waitIntervalForSuccessWithErrors) {
        this.waitIntervalForSuccessWithErrors = waitIntervalForSuccessWithErrors;
        return this;
    }

    /**
     * Stores the Duration exactly as passed; a null here is later replaced by the default in
     * getLongRunningJobThreshold.
     */
    public CalculatorConfigurationDb withLongRunningJobThresholdInMinutes(Duration longRunningJobThreshold) {
        this.longRunningJobThreshold = longRunningJobThreshold;
        return this;
    }

    public CalculatorConfigurationDb withDelayedJobThresholdInMinutes(Duration delayedJobThreshold) {
        this.delayedJobThreshold = delayedJobThreshold;
        return this;
    }

    /**
     * Hashes the same fourteen raw fields that equals compares, which keeps the two consistent.
     * Because raw fields are used, a null threshold and one equal to its default compare unequal
     * even though their getters return the same value.
     */
    @Override
    public int hashCode() {
        return Objects.hash(type, enabled, producerFrequency, expiredStateTransitionDelay, capacity, heartbeatFrequency,
                inQueueMessageExpiration, inQueueJobsLimit, maxLastProcessedTimeThreshold, driftTime, configuration,
                waitIntervalForSuccessWithErrors, longRunningJobThreshold, delayedJobThreshold);
    }

    @Override
    public boolean equals(final Object obj) {
        // Requires the exact same runtime class, so an instance of a subclass never equals a plain
        // CalculatorConfigurationDb even with identical fields; null gives false.
        if (obj != null && obj.getClass().equals(getClass())) {
            CalculatorConfigurationDb other = (CalculatorConfigurationDb) obj;
            // Objects.equals handles null fields, Duration compares by value, and the map compares
            // by its entries.
            return Objects.equals(type, other.type)
                    && enabled == other.enabled
                    && Objects.equals(producerFrequency, other.producerFrequency)
                    && Objects.equals(expiredStateTransitionDelay, other.expiredStateTransitionDelay)
                    && capacity == other.capacity
                    && Objects.equals(heartbeatFrequency, other.heartbeatFrequency)
                    && Objects.equals(inQueueMessageExpiration, other.inQueueMessageExpiration)
                    && inQueueJobsLimit == other.inQueueJobsLimit
                    && Objects.equals(maxLastProcessedTimeThreshold, other.maxLastProcessedTimeThreshold)
                    && Objects.equals(driftTime, other.driftTime)
                    && Objects.equals(configuration, other.configuration)
                    && Objects.equals(waitIntervalForSuccessWithErrors, other.waitIntervalForSuccessWithErrors)
                    && Objects.equals(longRunningJobThreshold, other.longRunningJobThreshold)
                    && Objects.equals(delayedJobThreshold, other.delayedJobThreshold);
        }
        return false;
    }

}
