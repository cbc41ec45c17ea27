/*
 * Builds a Calculator for the given type, passing it a string key-value configuration.
 */
package com.vmware.vidm.calculators;

import java.util.Map;

public interface CalculatorFactory {
    Calculator getInstance(CalculatorType calculatorType, final Map<String, String> configuration);
}
