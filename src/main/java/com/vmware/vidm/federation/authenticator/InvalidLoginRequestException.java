/*
 * Unchecked exception for a rejected login request, carrying only a message.
 */
package com.vmware.vidm.federation.authenticator;

public class InvalidLoginRequestException extends RuntimeException {
    public InvalidLoginRequestException(String message) {
        super(message);
    }
}
