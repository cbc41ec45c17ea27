/*
 * Progress report for a running execution: the time window being processed, an optional completion
 * fraction, an optional checkpoint time, free-form string attributes and an abort flag. The window
 * is fixed at construction, while the other fields change in place on the same instance through
 * the with-methods and abort. Equality and hashing cover all five fields, but toString shows only
 * progress and checkpoint.
 */
package com.vmware.vidm.calculators;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CalculationJobExecutionStatus {
    private TimeWindow timeWindow;
    private Optional<Double> percentDone = Optional.empty();
    private Map<String, String> attributes = new HashMap<>();
    private boolean aborted;
    private Optional<LocalDateTime> checkpoint = Optional.empty();

    private CalculationJobExecutionStatus() {
    }

    public CalculationJobExecutionStatus(TimeWindow timeWindow) {
        this();
        this.timeWindow = timeWindow;
    }

    public TimeWindow getTimeWindow() {
        return timeWindow;
    }

    public Optional<Double> getPercentDone() {
        return percentDone;
    }

    public CalculationJobExecutionStatus withPercentDone(Double value) {
        // Accepts 0.0 to 1.0 inclusive: 0.5 is stored and 1.2 throws IllegalStateException, while
        // null passes the check and clears the value to empty.
        if (value != null && (value < 0.0 || value > 1.0)) {
            throw new IllegalStateException("% of progress must be between 0.0 and 1.0");
        }
        this.percentDone = Optional.ofNullable(value);
        return this;
    }

    public Optional<LocalDateTime> getCheckpoint() {
        return checkpoint;
    }

    public CalculationJobExecutionStatus withCheckpoint(LocalDateTime checkpoint) {
        this.checkpoint = Optional.ofNullable(checkpoint);
        return this;
    }

    /**
     * Returns the stored map itself, so changes made through it alter this status and its
     * equality.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public boolean isAborted() {
        return aborted;
    }

    /**
     * One-way: no method here sets the flag back to false.
     */
    public void abort() {
        aborted = true;
    }

    /**
     * Swaps in the given map without copying it; later withAttribute calls write into that map, so
     * an unmodifiable map makes them throw.
     */
    public CalculationJobExecutionStatus withAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
        return this;
    }

    public CalculationJobExecutionStatus withAttribute(String key, String value) {
        this.attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("Status[PercentDone: ")
                .append(percentDone.orElse(null))
                .append(", Checkpoint:")
                .append(checkpoint.orElse(null))
                .append("]")
                .toString();
    }

    @Override
    public int hashCode() {
        return Objects.hash(timeWindow, percentDone, checkpoint, aborted, attributes);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        final CalculationJobExecutionStatus that = (CalculationJobExecutionStatus) obj;
        return Objects.equals(timeWindow, that.timeWindow)
                && Objects.equals(percentDone, that.percentDone)
                && Objects.equals(checkpoint, that.checkpoint)
                && Objects.equals(aborted, that.aborted)
                && Objects.equals(attributes, that.attributes);
    }
}
