/*
 * Unchecked exception that carries both a message and its underlying cause.
 */
package com.vmware.vidm.federation;

public class IdpCertificateFactoryException extends RuntimeException {
    public IdpCertificateFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
