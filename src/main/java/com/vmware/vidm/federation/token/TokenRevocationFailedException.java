/*
 * Unchecked exception that wraps the cause of a failed token revocation.
 */
package com.vmware.vidm.federation.token;

public class TokenRevocationFailedException extends RuntimeException {

    public TokenRevocationFailedException(Throwable cause) {
        super(cause);
    }
}
