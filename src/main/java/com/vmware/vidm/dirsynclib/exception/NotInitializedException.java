/*
 * Plain checked exception that carries only a text message.
 */
package com.vmware.vidm.dirsynclib.exception;

public class NotInitializedException extends Exception {

    public NotInitializedException(final String message) {
		super(message);
	}

}
