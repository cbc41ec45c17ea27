/*
 * Reports a job or a calculator type that cannot be found. Its two factories each pass one key
 * constant to FormattableRuntimeException, and the public constructor accepts any key.
 */
package com.vmware.vidm.calculators.management.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Not found error indicates that there is no job or calculator type for given parameters
 */
public class CalculatorNotFoundException extends FormattableRuntimeException {

    public static final String CALCULATOR_JOB_NOT_FOUND = "calculator.job.notfound";
    public static final String CALCULATION_TYPE_NOT_FOUND = "calculator.type.notfound";

    public CalculatorNotFoundException(String key) {
        super(key);
    }

    public static CalculatorNotFoundException withCalculationJobNotFound() {
        return new CalculatorNotFoundException(CALCULATOR_JOB_NOT_FOUND);
    }

    public static CalculatorNotFoundException withCalculationTypeNotFound() {
        return new CalculatorNotFoundException(CALCULATION_TYPE_NOT_FOUND);
    }
}
