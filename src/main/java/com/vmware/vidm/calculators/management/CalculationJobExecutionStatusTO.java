/*
 * Carries the progress report of one calculation job execution: a time window, an optional
 * fraction of work done, string attributes, an abort flag and an optional checkpoint time.
 * CalculationJobExecutionTO holds an instance of it as its last reported status. The Optional and
 * map fields start empty, so a status built without any setter calls reports no progress, no
 * checkpoint and no attributes rather than nulls.
 */
package com.vmware.vidm.calculators.management;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

@Schema(description = "Represents current status of a Calculation job execution")
public class CalculationJobExecutionStatusTO {
    private TimeWindowTO timeWindow;
    /**
     * Documented as a value from 0 to 1, e.g. 0.25 for a quarter of the work; nothing in this
     * class checks that range, and empty stands for progress not determined.
     */
    private Optional<Double> percentDone = Optional.empty();
    private Map<String, String> attributes = Collections.emptyMap();
    private boolean aborted;
    private Optional<LocalDateTime> checkpoint = Optional.empty();

    @Schema(description = "Represents a window of time")
    public TimeWindowTO getTimeWindow() {
        return this.timeWindow;
    }

    public void setTimeWindow(TimeWindowTO timeWindow) {
        this.timeWindow = timeWindow;
    }

    @Schema(description = "value between 0-1, representing % of work completed. Null value means - Progress "
                          + "not determined.")
    public Optional<Double> getPercentDone() {
        return this.percentDone;
    }

    public void setPercentDone(Optional<Double> percentDone) {
        this.percentDone = percentDone;
    }

    @Schema(description = "Checkpoint that will be used to update the last processed time in case of" +
            " interruption", example = "2021-07-22T08:16:16.688")
    public Optional<LocalDateTime> getCheckpoint() {
        return checkpoint;
    }

    public void setCheckpoint(Optional<LocalDateTime> checkpoint) {
        this.checkpoint = checkpoint;
    }

    @Schema(description = "Information about the progress of the Calculation job execution.")
    public Map<String, String> getAttributes() {
        return this.attributes;
    }

    /**
     * Stores the given map reference itself rather than a copy, so later changes made by the
     * caller show through here.
     */
    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    @Schema(description = "Returns true if framework has signaled this calculation to be aborted.")
    public boolean isAborted() {
        return aborted;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }
}
