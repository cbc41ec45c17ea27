/*
 * Unchecked exception for a failed create or update of a directory or attribute alias during
 * provisioning publishing. The job key is formatted into its message.
 */
package com.vmware.vidm.usergroup.calculator.exceptions;

import com.vmware.vidm.calculators.CalculationJobKey;

public class DirectoryOrAttributeAliasPublishingFailureException extends RuntimeException {

	public DirectoryOrAttributeAliasPublishingFailureException(CalculationJobKey calculationJobKey) {
		super(String.format("Create or update failed for directory or attribute alias in provisioning publishing for"
						+ " job [%s].", calculationJobKey));
	}
}
