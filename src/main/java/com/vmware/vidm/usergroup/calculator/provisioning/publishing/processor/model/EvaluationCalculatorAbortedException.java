/*
 * Marks an evaluation calculation run as aborted; adds nothing to AbortedCalculationException.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor.model;

import com.vmware.vidm.usergroup.exceptions.AbortedCalculationException;

public class EvaluationCalculatorAbortedException extends AbortedCalculationException {

}
