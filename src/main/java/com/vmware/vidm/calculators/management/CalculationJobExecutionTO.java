/*
 * Describes one run of a calculation job as it moves through queueing, execution and completion:
 * its id and creation time, the calculator instance running it, start and end times, its outcome
 * and the latest CalculationJobExecutionStatusTO. Every field besides id and createdAt is an
 * Optional that starts empty, so a fresh object reports nothing started or finished. Values are
 * filled either through setters or through the with methods, which change this object and return
 * it for chaining.
 */
package com.vmware.vidm.calculators.management;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.Optional;

@Schema(description = "Represents a single execution")
public class CalculationJobExecutionTO {
    /**
     * id and createdAt are not wrapped in Optional and stay null until set, so callers must check
     * them directly.
     */
    private String id;
    private LocalDateTime createdAt;
    /**
     * Holds a calculator instance name as a String rather than a time; empty until set.
     */
    private Optional<String> executedAt = Optional.empty();
    private Optional<LocalDateTime> startedAt = Optional.empty();
    private Optional<LocalDateTime> endedAt = Optional.empty();
    private Optional<CalculationJobExecutionOutcomeTO> outcome = Optional.empty();
    private Optional<CalculationJobExecutionStatusTO> status = Optional.empty();


    @Schema(description = "Unique id which was generated for current calculation. Populated when transitioned to "
            + "inQueue.", example = "someId")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Schema(description = "Time when this execution was created. Populated when transitioned to inQueue", example = "2021-07-22T08:16:16.688")
    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    @Schema(description = "Name of calculator instance currently calculating. Populated when transitioned to "
            + "Executing state")
    public Optional<String> getExecutedAt() {
        return executedAt;
    }

    public void setExecutedAt(Optional<String> executedAt) {
        this.executedAt = executedAt;
    }

    @Schema(description = "Time when actual execution has started.", example = "2021-07-22T08:16:16.688")
    public Optional<LocalDateTime> getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(Optional<LocalDateTime> startedAt) {
        this.startedAt = startedAt;
    }

    @Schema(description = "Time when execution was completed. This value is available after state transitioned " +
            "to Completed or expired", example = "2021-07-22T08:16:16.688")
    public Optional<LocalDateTime> getEndedAt() {
        return endedAt;
    }

    public void setEndedAt(Optional<LocalDateTime> endedAt) {
        this.endedAt = endedAt;
    }

    @Schema(description = "Returns the last reported status of this execution.")
    public Optional<CalculationJobExecutionStatusTO> getStatus() {
        return status;
    }

    public void setStatus(Optional<CalculationJobExecutionStatusTO> status) {
        this.status = status;
    }

    @Schema(description = "Returns outcome of last calculation run")
    public Optional<CalculationJobExecutionOutcomeTO> getOutcome() {
        return outcome;
    }

    public void setOutcome(Optional<CalculationJobExecutionOutcomeTO> outcome) {
        this.outcome = outcome;
    }

    /**
     * Each with method mutates and returns this object instead of making a copy, so an instance
     * shared between holders changes for all of them.
     */
    public CalculationJobExecutionTO withId(String id) {
        this.id = id;
        return this;
    }

    public CalculationJobExecutionTO withCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    /**
     * Unlike withOutcome and withStatus, the instance and time builders take an Optional and store
     * it exactly as given.
     */
    public CalculationJobExecutionTO withExecutedAt(Optional<String> executedAt) {
        this.executedAt = executedAt;
        return this;
    }

    public CalculationJobExecutionTO withStartedAt(Optional<LocalDateTime> startedAt) {
        this.startedAt = startedAt;
        return this;
    }

    public CalculationJobExecutionTO withEndedAt(Optional<LocalDateTime> endedAt) {
        this.endedAt = endedAt;
        return this;
    }

    /**
     * Wraps the raw value with Optional.ofNullable, so passing null leaves the outcome empty
     * instead of storing null; setOutcome takes an Optional directly instead.
     */
    public CalculationJobExecutionTO withOutcome(CalculationJobExecutionOutcomeTO outcome) {
        this.outcome = Optional.ofNullable(outcome);
        return this;
    }

    /**
     * Same null handling as withOutcome: a null argument becomes an empty status.
     */
    public CalculationJobExecutionTO withStatus(CalculationJobExecutionStatusTO status) {
        this.status = Optional.ofNullable(status);
        return this;
    }
}
