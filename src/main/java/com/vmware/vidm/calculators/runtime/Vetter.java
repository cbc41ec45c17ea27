/*
 * Pluggable asynchronous step that vets a collection of calculation jobs and reports whether it is
 * enabled.
 */
package com.vmware.vidm.calculators.runtime;

import com.vmware.vidm.calculators.CalculationJob;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

public interface Vetter {

    boolean isEnabled();

    CompletableFuture<Collection<CalculationJob>> vet(
        final Collection<CalculationJob> calculationJobs
    );

}
