/*
 * Snapshot of a finished execution: id, start and end times, outcome, and a string map of
 * execution state. Every field except the state is set once in the constructor, while
 * withExecutionState replaces the map on the same instance. Parameters are nonnull by default, yet
 * the state getter still treats a missing map as empty.
 */
package com.vmware.vidm.calculators;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.annotation.Nullable;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@JsonIgnoreProperties(ignoreUnknown=true)
public class CalculationJobLastExecution {
    private String id;
    private LocalDateTime startedAt;
    private LocalDateTime endedAt;
    private CalculationJobExecutionOutcome outcome;
    /**
     * Null after the no-argument constructor; the getter hides this from callers.
     */
    private Map<String, String> executionState;

    private CalculationJobLastExecution() {
    }

    public CalculationJobLastExecution(String id,
                                       LocalDateTime startedAt,
                                       LocalDateTime endedAt,
                                       CalculationJobExecutionOutcome outcome,
                                       Map<String, String> executionState) {
        this();
        this.id = id;
        this.startedAt = startedAt;
        this.endedAt = endedAt;
        this.outcome = outcome;
        this.executionState = executionState;
    }

    public String getId() {
        return id;
    }

    public LocalDateTime getStartedAt() {
        return startedAt;
    }

    public LocalDateTime getEndedAt() {
        return endedAt;
    }

    public CalculationJobExecutionOutcome getOutcome() {
        return outcome;
    }

    @Nullable
    public Map<String, String> getExecutionState() {
        // A null field comes back as an empty unmodifiable map, so callers can read it without a
        // null check but must not add to it.
        return executionState == null ? Collections.emptyMap() : executionState;
    }

    public CalculationJobLastExecution withExecutionState(Map<String, String> executionState) {
        this.executionState = executionState;
        return this;
    }

    @Override
    public int hashCode() {
        // Hashes the raw field, so a null state and an empty map give different hashes even though
        // getExecutionState returns equal maps for both; equals below follows the same rule.
        return Objects.hash(id, startedAt, endedAt, outcome, executionState);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        final CalculationJobLastExecution that = (CalculationJobLastExecution) obj;
        return Objects.equals(id, that.id)
                && Objects.equals(startedAt, that.startedAt)
                && Objects.equals(endedAt, that.endedAt)
                && Objects.equals(outcome, that.outcome)
                && Objects.equals(executionState, that.executionState);
    }
}
