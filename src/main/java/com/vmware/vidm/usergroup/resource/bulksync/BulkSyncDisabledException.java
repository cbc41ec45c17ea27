package com.vmware.vidm.usergroup.resource.bulksync;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Exception which is thrown when the request to bulk sync
 * cannot be accepted since the service is disabled
 */
public class BulkSyncDisabledException extends FormattableRuntimeException {
	/**
	 * The message is a message key; the validator passes "bulk.sync.disabled" or
	 * "bulk.sync.disabled.tenant", and BulkSyncResource maps this exception to 403 Forbidden.
	 */
	public BulkSyncDisabledException(String message) {
		super(message);
	}
}
