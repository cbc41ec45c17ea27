/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.vmware.vidm.amms;

public class InvalidAuthTypeMetadataException extends RuntimeException {

	public InvalidAuthTypeMetadataException(String message) {
		super(message);
	}

}
