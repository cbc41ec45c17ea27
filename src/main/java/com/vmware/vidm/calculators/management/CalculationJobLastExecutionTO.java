/*
 * Summarizes the previous execution of a calculation job: its id, start and end times, outcome and
 * a string map of execution state for tracking progress and errors. Unlike
 * CalculationJobExecutionTO, the fields are plain values rather than Optionals, so each is null
 * until assigned. It is filled through setters or through with methods that update this object and
 * return it for chained building, and CalculationJobMedia holds it as its lastExecution.
 */
package com.vmware.vidm.calculators.management;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.Map;

@Schema(description = "Information about the previous job execution")
public class CalculationJobLastExecutionTO {

    private String id;
    private LocalDateTime startedAt;
    private LocalDateTime endedAt;
    private CalculationJobExecutionOutcomeTO outcome;
    /**
     * No default map here, unlike the empty map in CalculationJobExecutionStatusTO, so a reader
     * must handle null.
     */
    private Map<String, String> executionState;

    @Schema(description = "Previous Calculation job executionState to track progress and errors.")
    public Map<String, String> getExecutionState() {
        return executionState;
    }

    public void setExecutionState(Map<String, String> executionState) {
        this.executionState = executionState;
    }

    @Schema(description = "Previous Calculation job execution Id.")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Schema(description = "Previous calculation start time")
    public LocalDateTime getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(LocalDateTime startedAt) {
        this.startedAt = startedAt;
    }

    @Schema(description = "Previous job execution ended at time")
    public LocalDateTime getEndedAt() {
        return endedAt;
    }

    public void setEndedAt(LocalDateTime endedAt) {
        this.endedAt = endedAt;
    }

    @Schema(description = "Previous job execution Outcome")
    public CalculationJobExecutionOutcomeTO getOutcome() {
        return outcome;
    }

    public void setOutcome(CalculationJobExecutionOutcomeTO outcome) {
        this.outcome = outcome;
    }

    public CalculationJobLastExecutionTO withId(String id) {
        this.id = id;
        return this;
    }

    public CalculationJobLastExecutionTO withStartedAt(LocalDateTime startedAt) {
        this.startedAt = startedAt;
        return this;
    }

    public CalculationJobLastExecutionTO withEndedAt(LocalDateTime endedAt) {
        this.endedAt = endedAt;
        return this;
    }

    public CalculationJobLastExecutionTO withOutcome(CalculationJobExecutionOutcomeTO outcome) {
        this.outcome = outcome;
        return this;
    }

    /**
     * Keeps the caller's map reference, so changes the caller makes afterwards are seen here.
     */
    public CalculationJobLastExecutionTO withExecutionState(Map<String, String> executionState) {
        this.executionState = executionState;
        return this;
    }
}
