/*
 * Contract for persisting one chunk of key-to-timestamp changes for a calculator type; the
 * notifier purges those entries only when the future yields true.
 */
package com.vmware.vidm.calculators.runtime;

import com.vmware.vidm.calculators.CalculatorType;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public interface CalculationJobDataChangeRecorder {
    CompletableFuture<Boolean> record(final CalculatorType type,
                                      final Map<CalculationJobDataChangeNotificationKey, LocalDateTime> changes);
}
