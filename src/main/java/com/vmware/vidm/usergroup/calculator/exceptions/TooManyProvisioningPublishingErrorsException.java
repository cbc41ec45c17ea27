/*
 * Unchecked exception whose message names the job key and the error count against the maximum, for
 * example "job [k]. 12 > max 10".
 */
package com.vmware.vidm.usergroup.calculator.exceptions;

import com.vmware.vidm.calculators.CalculationJobKey;

public class TooManyProvisioningPublishingErrorsException extends RuntimeException {

	public TooManyProvisioningPublishingErrorsException(CalculationJobKey calculationJobKey, int totalErrorCount,
			int maxErrorCount) {
		super(String.format("Too many errors in provisioning publishing for job [%s]. %d > max %d", calculationJobKey,
				totalErrorCount, maxErrorCount));
	}
}
