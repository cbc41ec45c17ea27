/*
 * Unchecked exception that wraps a ProvisioningConnectionFailedException. getCause narrows the
 * cause to that type by casting, which holds because the only constructor sets the cause to that
 * type.
 */
package com.vmware.vidm.usergroup.calculator.exceptions;

import com.vmware.vidm.usergroup.provisioning.exceptions.ProvisioningConnectionFailedException;

public class ProvisioningConnectionFailureAlreadyHandledException extends RuntimeException {

	public ProvisioningConnectionFailureAlreadyHandledException(ProvisioningConnectionFailedException cause) {
		super(cause);
	}

	@Override
	public synchronized ProvisioningConnectionFailedException getCause() {
		return (ProvisioningConnectionFailedException)super.getCause();
	}

}
