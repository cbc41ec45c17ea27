/*
 * Plain checked exception that holds only a text message and no message key.
 */
package com.vmware.vidm.dirsynclib.exception;

public class DomainControllerNotFoundException extends Exception {

	public DomainControllerNotFoundException(final String message) {
		super(message);
	}
}
