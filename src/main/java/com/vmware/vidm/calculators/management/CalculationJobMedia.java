/*
 * Represents a calculation job as exchanged under MEDIA_TYPE: its type, key, suspension, current
 * state with the time that state expires, data-change and last-processed times, failure count, the
 * current execution and a summary of the previous one. It nests the other transfer objects of this
 * package, CalculationJobKeyTO, CalculationJobSuspensionTO, CalculationJobExecutionTO and
 * CalculationJobLastExecutionTO, and takes its state from CalculationJobStateTO. Fields are filled
 * through setters or through with methods that mutate and return this same object, so a job can be
 * built in one chained expression.
 */
package com.vmware.vidm.calculators.management;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

@Schema(name = "CalculationJob", description = "Represents a calculation job")
public class CalculationJobMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.calculator.job+json";

    private String type;
    private CalculationJobKeyTO key;
    /**
     * A plain nullable reference here, whereas CalculationJobManagementMedia wraps the same type
     * in an Optional; it stays null until set.
     */
    private CalculationJobSuspensionTO suspension;
    /**
     * Starts at NOT_STARTED, the enum's documented initial state, so a newly built job has a state
     * unless setState or withState is given null.
     */
    private CalculationJobStateTO state = CalculationJobStateTO.NOT_STARTED;
    private LocalDateTime stateExpirationTime;
    private LocalDateTime latestDataChangeTime;
    /**
     * execution describes the current run while lastExecution, below, keeps the summary of the
     * previous run; both stay null until set.
     */
    private CalculationJobExecutionTO execution;
    private LocalDateTime lastProcessedTime;
    /**
     * Defaults to 0; as an int rather than a wrapper it is never null, so an unset count reads as
     * zero failures.
     */
    private int failureCount;
    private CalculationJobLastExecutionTO lastExecution;

    @Schema(description = "Type of the calculation job. Examples: \"entitlement\", \"group\"",
            example = "group", accessMode = Schema.AccessMode.READ_ONLY)
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Schema(description = "A unique reference to the calculation job associated with the type. This is used when "
                          + "a calculator needs to support multiple jobs for the same type in tenant.",
                         accessMode = Schema.AccessMode.READ_ONLY)
    public CalculationJobKeyTO getKey() {
        return key;
    }

    public void setKey(CalculationJobKeyTO key) {
        this.key = key;
    }

    @Schema(description = "Holds CalculationJob suspension information set by system or admin when suspending "
                          + "the calculation for the tenant")
    public CalculationJobSuspensionTO getSuspension() {
        return suspension;
    }

    public void setSuspension(CalculationJobSuspensionTO suspension) {
        this.suspension = suspension;
    }

    /**
     * The allowableValues list repeats the five CalculationJobStateTO constants by name; adding or
     * renaming a constant there needs the same change here or the documented schema will disagree
     * with the enum.
     */
    @Schema(description = "The current state of the calculation job.",
                         allowableValues = { "NOT_STARTED", "IN_QUEUE", "EXECUTING", "COMPLETED", "EXPIRED" },
                         accessMode = Schema.AccessMode.READ_ONLY)
    public CalculationJobStateTO getState() {
        return this.state;
    }

    public void setState(CalculationJobStateTO state) {
        this.state = state;
    }

    @Schema(description = "Time when the state of the calculation will expire",
                         accessMode = Schema.AccessMode.READ_ONLY,
                         example = "2021-07-22T08:16:16.688")
    public LocalDateTime getStateExpirationTime() {
        return this.stateExpirationTime;
    }

    public void setStateExpirationTime(LocalDateTime stateExpirationTime) {
        this.stateExpirationTime = stateExpirationTime;
    }

    @Schema(description = "Time when the calculation job was last updated",
                         accessMode = Schema.AccessMode.READ_ONLY, example = "2021-07-22T08:16:16.688")
    public LocalDateTime getLatestDataChangeTime() {
        return this.latestDataChangeTime;
    }

    public void setLatestDataChangeTime(LocalDateTime latestDataChangeTime) {
        this.latestDataChangeTime = latestDataChangeTime;
    }

    @Schema(description = "Information about the current calculation job state.",
            accessMode = Schema.AccessMode.READ_ONLY)
    public CalculationJobExecutionTO getExecution() {
        return execution;
    }

    public void setExecution(CalculationJobExecutionTO execution) {
        this.execution = execution;
    }


    /**
     * A plain LocalDateTime here, while CalculationJobManagementMedia carries the same value as an
     * Optional.
     */
    @Schema(description = "Time when the calculation was last processed", accessMode = Schema.AccessMode.READ_ONLY,
            example = "2021-07-22T08:16:16.688")
    public LocalDateTime getLastProcessedTime() {
        return lastProcessedTime;
    }

    public void setLastProcessedTime(LocalDateTime lastProcessedTime) {
        this.lastProcessedTime = lastProcessedTime;
    }

    @Schema(description = "Number of times the calculation job has failed to execute",
            accessMode = Schema.AccessMode.READ_ONLY, example = "1")
    public int getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }

    @Schema(description = "Information about the last execution of the calculator",
            accessMode = Schema.AccessMode.READ_ONLY)
    public CalculationJobLastExecutionTO getLastExecution() {
        return lastExecution;
    }

    public void setLastExecution(CalculationJobLastExecutionTO lastExecution) {
        this.lastExecution = lastExecution;
    }

    /**
     * Each with method assigns one field and returns this, so calls chain: new
     * CalculationJobMedia().withType("group").withFailureCount(1) yields a job of type group with
     * one failure and its state still NOT_STARTED.
     */
    public CalculationJobMedia withType(String type) {
        this.type = type;
        return this;
    }

    public CalculationJobMedia withKey(CalculationJobKeyTO key) {
        this.key = key;
        return this;
    }

    public CalculationJobMedia withSuspension(CalculationJobSuspensionTO suspension) {
        this.suspension = suspension;
        return this;
    }

    public CalculationJobMedia withState(CalculationJobStateTO state) {
        this.state = state;
        return this;
    }

    public CalculationJobMedia withStateExpirationTime(LocalDateTime stateExpirationTime) {
        this.stateExpirationTime = stateExpirationTime;
        return this;
    }

    public CalculationJobMedia withLatestDataChangeTime(LocalDateTime latestDataChangeTime) {
        this.latestDataChangeTime = latestDataChangeTime;
        return this;
    }

    public CalculationJobMedia withExecution(CalculationJobExecutionTO execution) {
        this.execution = execution;
        return this;
    }

    public CalculationJobMedia withLastProcessedTime(LocalDateTime lastProcessedTime) {
        this.lastProcessedTime = lastProcessedTime;
        return this;
    }

    public CalculationJobMedia withFailureCount(int failureCount) {
        this.failureCount = failureCount;
        return this;
    }

    public CalculationJobMedia withLastExecution(CalculationJobLastExecutionTO lastExecution) {
        this.lastExecution = lastExecution;
        return this;
    }
}
