/*
 * Carries one calculator's settings as a mutable bean that the OpenAPI schema names
 * CalculatorConfiguration and that is tagged with a vendor JSON media type. Each setting lives in
 * a private field reachable two ways: JavaBean getter and setter pairs for tools that read and
 * write beans, and with-methods that assign the same field and return the instance so settings can
 * be chained. Both paths write the same fields, so whichever call runs last wins. No method
 * validates or copies its argument. Unset fields keep Java defaults: null for objects, false for
 * the boolean and 0 for the ints.
 */
package com.vmware.vidm.calculators.management;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Duration;
import java.util.Map;

@Schema(name="CalculatorConfiguration", description = "Represents the configuration to be used for the Calculation type")
public class CalculatorConfigurationMedia extends AbstractMediaType {

    /**
     * Vendor media type for this representation; the +json suffix marks the body as JSON, so
     * content negotiation must match this exact string.
     */
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.calculator.configuration+json";

    private String type;
    /**
     * A primitive, so an instance whose flag was never set reads as disabled, and the field cannot
     * hold an absent value distinct from false.
     */
    private boolean enabled;
    /**
     * Duration settings start as null until assigned; the schema texts describe them as ISO-8601
     * text, where PT5S means five seconds.
     */
    private Duration producerFrequency;
    private Duration expiredStateTransitionDelay;
    /**
     * Like inQueueJobsLimit, an int that reads 0 when never set; nothing in this class requires a
     * positive value.
     */
    private int capacity;
    private Duration heartbeatFrequency;
    private Duration inQueueMessageExpiration;
    private int inQueueJobsLimit;
    private Duration maxLastProcessedTimeThreshold;
    private Duration driftTime;
    /**
     * Free-form string pairs for settings that have no field of their own; the map is kept by
     * reference, so later changes to the caller's map show through this object.
     */
    private Map<String, String> configuration;
    private Duration waitIntervalForSuccessWithErrors;
    private Duration longRunningJobThreshold;
    private Duration delayedJobThreshold;

    //region Properties
    @Schema(description = "The type of the calculator to configure", example = "entitlement")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Schema(description = "Flag to enable or disable a calculator", allowableValues = {"true", "false"})
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Schema(description = "Frequency of delay between Producer processing calculation jobs in ISO_8601 format", example ="PT5S")
    public Duration getProducerFrequency() {
        return producerFrequency;
    }

    public void setProducerFrequency(Duration producerFrequency) {
        this.producerFrequency = producerFrequency;
    }

    @Schema(description = "Delay interval in ISO_8601 format to wait before transitioning executing tasks to expired" +
            " state beyond the expiration time of the Job", example = "60")
    public Duration getExpiredStateTransitionDelay() {
        return expiredStateTransitionDelay;
    }

    public void setExpiredStateTransitionDelay(Duration expiredStateTransitionDelay) {
        this.expiredStateTransitionDelay = expiredStateTransitionDelay;
    }

    @Schema(description = "Number of calculation jobs to process per node at a time", example = "1")
    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    @Schema(description = "Frequency in ISO_8601 format for sending heartbeat notification when executing jobs", example = "PT5S")
    public Duration getHeartbeatFrequency() {
        return heartbeatFrequency;
    }

    public void setHeartbeatFrequency(Duration heartbeatFrequency) {
        this.heartbeatFrequency = heartbeatFrequency;
    }

    @Schema(description = "Time in ISO_8601 format for a Job to wait in IN_QUEUE state. " +
            "If the Job does not" +
            "transition within the expiration, It will be transitioned to Aborted.",
            example = "PT10M")
    public Duration getInQueueMessageExpiration() {
        // With the schema example PT10M, a job may wait ten minutes in IN_QUEUE before, per the
        // description, it is moved to Aborted.
        return inQueueMessageExpiration;
    }

    public void setInQueueMessageExpiration(Duration inQueueMessageExpiration) {
        this.inQueueMessageExpiration = inQueueMessageExpiration;
    }

    @Schema(description = "Maximum number of Calculation Jobs that can be in IN_QUEUE state", example = "100")
    public int getInQueueJobsLimit() {
        return inQueueJobsLimit;
    }

    public void setInQueueJobsLimit(int inQueueJobsLimit) {
        this.inQueueJobsLimit = inQueueJobsLimit;
    }

    @Schema(description = "Defines maximum allowed gap in ISO_8601 format to maintain between any calculation job " +
            "last processed time", example = "PT1H")
    public Duration getMaxLastProcessedTimeThreshold() {
        // The PT1H example is one hour, the largest gap the description allows between calculation
        // jobs' last processed times.
        return maxLastProcessedTimeThreshold;
    }

    public void setMaxLastProcessedTimeThreshold(Duration maxLastProcessedTimeThreshold) {
        this.maxLastProcessedTimeThreshold = maxLastProcessedTimeThreshold;
    }

    @Schema(description = "Duration in ISO_8601 format to use for drift time", example = "PT5S")
    public Duration getDriftTime() {
        return driftTime;
    }

    public void setDriftTime(Duration driftTime) {
        this.driftTime = driftTime;
    }

    @Schema(description = "Extended configuration that can be used by calculator implementation.")
    public Map<String, String> getConfiguration() {
        // Returns the stored map itself, so a caller that mutates the result changes this
        // configuration too.
        return configuration;
    }

    public void setConfiguration(Map<String, String> configuration) {
        this.configuration = configuration;
    }

    @Schema(description = "Time to wait before a job that succeeded with errors is selected for processing again")
    public Duration getWaitIntervalForSuccessWithErrors() {
        return waitIntervalForSuccessWithErrors;
    }

    public void setWaitIntervalForSuccessWithErrors(Duration waitIntervalForSuccessWithErrors) {
        this.waitIntervalForSuccessWithErrors = waitIntervalForSuccessWithErrors;
    }

    @Schema(description = "Time after which an executing job is considered to be long running")
    public Duration getLongRunningJobThreshold() {
        return longRunningJobThreshold;
    }

    public void setLongRunningJobThreshold(Duration longRunningJobThreshold) {
        this.longRunningJobThreshold = longRunningJobThreshold;
    }

    @Schema(description = "Time between last processed time and last data change time to signal delay in processing")
    public Duration getDelayedJobThreshold() {
        return delayedJobThreshold;
    }

    public void setDelayedJobThreshold(Duration delayedJobThreshold) {
        this.delayedJobThreshold = delayedJobThreshold;
    }

    //endregion

    //region Fluent

    public CalculatorConfigurationMedia withType(String type) {
        // Assigns the same field as setType, so mixing fluent and bean calls on one instance keeps
        // whichever ran last.
        this.type = type;
        // Returning this lets calls chain, e.g. new
        // CalculatorConfigurationMedia().withType("entitlement").withCapacity(1) yields one object
        // holding both values; each step mutates that instance rather than making a copy.
        return this;
    }

    public CalculatorConfigurationMedia withEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public CalculatorConfigurationMedia withProducerFrequency(Duration producerFrequency) {
        this.producerFrequency = producerFrequency;
        return this;
    }

    public CalculatorConfigurationMedia withExpiredStateTransitionDelay(Duration expiredStateTransitionDelay) {
        this.expiredStateTransitionDelay = expiredStateTransitionDelay;
        return this;
    }

    public CalculatorConfigurationMedia withCapacity(int capacity) {
        // No range check: withCapacity(-1) stores -1 as given, and callers reading capacity must
        // handle such values themselves.
        this.capacity = capacity;
        return this;
    }

    public CalculatorConfigurationMedia withHeartbeatFrequency(Duration heartbeatFrequency) {
        this.heartbeatFrequency = heartbeatFrequency;
        return this;
    }

    public CalculatorConfigurationMedia withInQueueMessageExpiration(Duration inQueueMessageExpiration) {
        this.inQueueMessageExpiration = inQueueMessageExpiration;
        return this;
    }

    public CalculatorConfigurationMedia withInQueueJobsLimit(int inQueueJobsLimit) {
        // Same as setInQueueJobsLimit, so a limit of 0 is stored as is and cannot be told apart
        // from a limit that was never set.
        this.inQueueJobsLimit = inQueueJobsLimit;
        return this;
    }

    public CalculatorConfigurationMedia withMaxLastProcessedTimeThreshold(Duration maxLastProcessedTimeThreshold) {
        this.maxLastProcessedTimeThreshold = maxLastProcessedTimeThreshold;
        return this;
    }

    public CalculatorConfigurationMedia withDriftTime(Duration driftTime) {
        this.driftTime = driftTime;
        return this;
    }

    public CalculatorConfigurationMedia withConfiguration(Map<String, String> configuration) {
        // Stores the caller's map by reference, exactly as setConfiguration does, so both entry
        // points share the aliasing.
        this.configuration = configuration;
        return this;
    }

    public CalculatorConfigurationMedia withWaitIntervalForSuccessWithErrors(Duration waitIntervalForSuccessWithErrors) {
        this.waitIntervalForSuccessWithErrors = waitIntervalForSuccessWithErrors;
        return this;
    }

    public CalculatorConfigurationMedia withLongRunningJobThreshold(Duration longRunningJobThreshold) {
        this.longRunningJobThreshold = longRunningJobThreshold;
        return this;
    }

    public CalculatorConfigurationMedia withDelayedJobThreshold(Duration delayedJobThreshold) {
        // Per its schema this threshold measures the gap between last processed time and last data
        // change; passing null leaves it unset like a fresh instance.
        this.delayedJobThreshold = delayedJobThreshold;
        return this;
    }

    //endregion
}
