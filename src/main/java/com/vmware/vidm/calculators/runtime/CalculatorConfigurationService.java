/*
 * Asynchronous read and save of the configuration for the single calculator type this component
 * reports.
 */
package com.vmware.vidm.calculators.runtime;

import com.vmware.vidm.calculators.CalculatorConfiguration;

import java.util.concurrent.CompletableFuture;

public interface CalculatorConfigurationService extends CalculatorComponent {

    CompletableFuture<CalculatorConfiguration> get();

    CompletableFuture<CalculatorConfiguration> save(final CalculatorConfiguration calculatorConfiguration);

}
