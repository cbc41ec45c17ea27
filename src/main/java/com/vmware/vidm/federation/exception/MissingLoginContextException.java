/*
 * Unchecked error whose plain-text message quotes the login context id that could not be found.
 */
package com.vmware.vidm.federation.exception;

public class MissingLoginContextException extends RuntimeException {

    // TODO: translate message
    public MissingLoginContextException(final String contextId) {
        super("Login context \"" + contextId + "\" is invalid or missing");
    }
}
