package com.vmware.vidm.calculators;

import java.util.Objects;

/**
 * Names one kind of calculator, e.g. "prov-eval". The value is what is stored in the type column of
 * jobs and configurations and sent in the calc-type message attribute.
 */
public class CalculatorType {
    private final String value;

    public CalculatorType(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        return Objects.equals(value, ((CalculatorType) obj).value);
    }

    @Override
    public String toString() {
        return value;
    }
}
