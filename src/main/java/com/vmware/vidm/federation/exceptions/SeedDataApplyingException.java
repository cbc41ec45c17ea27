/*
 * Unchecked exception carrying a message and cause for failures applying seed data.
 */
package com.vmware.vidm.federation.exceptions;

public class SeedDataApplyingException extends RuntimeException {
	public SeedDataApplyingException(String message, Throwable cause) {
		super(message, cause);
	}
}
