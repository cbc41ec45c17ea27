/*
 * Unchecked exception whose message is always the fixed token.revocation.failed string. It carries
 * no cause.
 */
package com.vmware.vidm.accesscontrol.exceptions;

public class TokenRevocationException extends RuntimeException {

    /**
     * Message of the error.
     */
    private static final String TOKEN_REVOCATION_FAILED = "token.revocation.failed";

    public TokenRevocationException() {
        super(TOKEN_REVOCATION_FAILED);
    }

}
