/*
 * Contract for one kind of calculation: calculate runs the execution identified by the reference
 * against the given status and completes with its result.
 */
package com.vmware.vidm.calculators;

import java.util.concurrent.CompletableFuture;

public interface Calculator {
    CompletableFuture<CalculationJobExecutionResult> calculate(
        final CalculationJobExecutionReference reference,
        final CalculationJobExecutionStatus status
    );
    /**
     * Throws UnsupportedOperationException unless an implementation overrides it.
     */
    default CompletableFuture<Void> calculateOneUser(
            final CalculationJobExecutionReference reference,
            Long userInternalId
    ) {
        throw new UnsupportedOperationException("Not implement at this calculator");
    };
}
