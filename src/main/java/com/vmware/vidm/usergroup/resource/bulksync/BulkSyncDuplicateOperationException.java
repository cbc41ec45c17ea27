package com.vmware.vidm.usergroup.resource.bulksync;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Exception which is thrown when the same entity appears twice
 * in the bulk sync request
 */
public class BulkSyncDuplicateOperationException extends FormattableRuntimeException {
	private static final String MESSAGE = "bulk.sync.duplicate.operation";
	public static final String DUPLICATE_REQUEST_IDS = "duplicateRequestIds";

	/**
	 * Takes the duplicate entity ids already joined into one comma-separated string; it is exposed
	 * under DUPLICATE_REQUEST_IDS, and the resource maps this exception to 400 Bad Request.
	 */
	public BulkSyncDuplicateOperationException(final String duplicateRequestIds) {
		super(MESSAGE);
		addParameter(DUPLICATE_REQUEST_IDS, duplicateRequestIds);
	}
}
