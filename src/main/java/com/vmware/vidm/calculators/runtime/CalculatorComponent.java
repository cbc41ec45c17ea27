/*
 * Base for calculator runtime components; each reports its calculator type.
 */
package com.vmware.vidm.calculators.runtime;

import com.vmware.vidm.calculators.CalculatorType;

public interface CalculatorComponent {

    CalculatorType getType();

}
