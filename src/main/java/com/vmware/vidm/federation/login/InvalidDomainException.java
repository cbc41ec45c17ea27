/*
 * Unchecked exception whose message is the fixed text "Invalid domain.".
 */
package com.vmware.vidm.federation.login;

public class InvalidDomainException extends RuntimeException {
    public InvalidDomainException() {
        super("Invalid domain.");
    }
}
