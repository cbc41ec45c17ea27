/*
 * Unchecked exception with a plain free-text message rather than a message key.
 */
package com.vmware.vidm.accesscontrol.exceptions;

public class InvalidUrlException extends RuntimeException {
    public InvalidUrlException(String message) {
        super(message);
    }
}
