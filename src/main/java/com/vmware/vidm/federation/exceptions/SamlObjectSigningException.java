/*
 * Unchecked exception carrying a message and cause for SAML object signing failures.
 */
package com.vmware.vidm.federation.exceptions;

public class SamlObjectSigningException extends RuntimeException {
    public SamlObjectSigningException(String message, Throwable cause) {
        super(message, cause);
    }
}
