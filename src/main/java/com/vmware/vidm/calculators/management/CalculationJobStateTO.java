package com.vmware.vidm.calculators.management;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * CalculationJobMedia repeats these names in its schema allowableValues, so adding or renaming a
 * constant needs that list updated.
 */
@Schema(description = "Defines the possible states for the calculator job.")
public enum CalculationJobStateTO {
    /**
     * Job has not been started yet, this should be the initial state.
     */
    NOT_STARTED,
    /**
     * Job is queued in the cluster for execution.
     */
    IN_QUEUE,
    /**
     * Job is in process of being executed.
     */
    EXECUTING,
    /**
     * Job was executed at least once.
     */
    COMPLETED,
    /**
     * Job state has expired.
     */
    EXPIRED
}
