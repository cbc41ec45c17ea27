/*
 * Asynchronous lifecycle operations on calculation jobs addressed by key: reset against a given
 * current date, start, resume, suspend and delete. Each returns a future that completes without a
 * value, and every argument except resetPriority is marked non-null.
 */
package com.vmware.vidm.calculators.runtime;

import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.CalculationJobSuspension;

import jakarta.annotation.Nonnull;

import java.time.LocalDateTime;
import java.util.concurrent.CompletableFuture;

public interface CalculatorJobManagement extends CalculatorComponent {

    CompletableFuture<Void> reset(
        @Nonnull final CalculationJobKey key,
        @Nonnull final LocalDateTime currentDate);

    CompletableFuture<Void> start(@Nonnull final CalculationJobKey key);

    CompletableFuture<Void> resume(@Nonnull final CalculationJobKey key);

    CompletableFuture<Void> suspend(
        @Nonnull final CalculationJobKey key,
        @Nonnull final CalculationJobSuspension suspension
    );

    /**
     * Overload of suspend that also takes a flag for whether the job's priority is reset.
     */
    CompletableFuture<Void> suspend(
        @Nonnull final CalculationJobKey key,
        @Nonnull final CalculationJobSuspension suspension,
        final boolean resetPriority);

    CompletableFuture<Void> delete(@Nonnull final CalculationJobKey key);

}
