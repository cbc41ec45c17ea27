/*
 * Unchecked exception signalling a failed cryptographic operation, carrying a message, a wrapped
 * cause, or both, so callers need no throws clause.
 */
package com.vmware.vidm.crypto.resource.exceptions;

public class CryptoOperationsException extends RuntimeException  {

    /**
     * With only a cause, the message becomes the cause's toString, or null if the cause is null.
     */
    public CryptoOperationsException(Throwable ex) {
        super(ex);
    }

    public CryptoOperationsException(String message) {
        super(message);
    }

    public CryptoOperationsException(String message, Throwable e) {
        super(message, e);
    }
}
