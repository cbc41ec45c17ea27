/*
 * Mutable record of one run of a calculation job. It is created with an id and a creation time,
 * then filled in through chained with-methods as the run starts, reports status and ends. Each
 * with-method overwrites its field in place and returns the same instance, so every holder of a
 * shared instance sees the change.
 */
package com.vmware.vidm.calculators;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDateTime;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CalculationJobExecution {
    private String id;
    private LocalDateTime createdAt;
    /**
     * Kept as a string, unlike the LocalDateTime timestamps, and null until withExecutedAt sets
     * it.
     */
    private String executedAt = null;
    private LocalDateTime startedAt = null;
    private LocalDateTime endedAt = null;
    private CalculationJobExecutionOutcome outcome = null;
    private CalculationJobExecutionStatus status = null;

    /**
     * Leaves every field null, including id; only the two-argument constructor checks the id.
     */
    public CalculationJobExecution() {
    }

    @ParametersAreNonnullByDefault
    public CalculationJobExecution(String id, LocalDateTime createdAt) {
        this();
        // Rejects null, empty and whitespace-only ids, so "  " throws, while createdAt is stored
        // as given.
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("CalculationJobExecution must have valid id.");
        }

        this.id = id;
        this.createdAt = createdAt;
    }

    public String getId() {
        return id;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    @Nullable
    public String getExecutedAt() {
        return executedAt;
    }

    public CalculationJobExecution withExecutedAt(@Nullable String executedAt) {
        this.executedAt = executedAt;
        return this;
    }

    @Nullable
    public LocalDateTime getStartedAt() {
        return startedAt;
    }

    public CalculationJobExecution withStartedAt(@Nullable LocalDateTime startedAt) {
        this.startedAt = startedAt;
        return this;
    }

    @Nullable
    public LocalDateTime getEndedAt() {
        return endedAt;
    }

    public CalculationJobExecution withEndedAt(@Nullable LocalDateTime endedAt) {
        this.endedAt = endedAt;
        return this;
    }

    @Nullable
    public CalculationJobExecutionStatus getStatus() {
        return status;
    }

    public CalculationJobExecution withStatus(@Nullable CalculationJobExecutionStatus status) {
        this.status = status;
        return this;
    }

    @Nullable
    public CalculationJobExecutionOutcome getOutcome() {
        return outcome;
    }

    public CalculationJobExecution withOutcome(@Nullable CalculationJobExecutionOutcome outcome) {
        this.outcome = outcome;
        return this;
    }
}
