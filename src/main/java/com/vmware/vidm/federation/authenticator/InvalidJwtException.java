/*
 * Subtype of InvalidLoginRequestException, so handlers of that type also catch it. It carries only
 * a message.
 */
package com.vmware.vidm.federation.authenticator;

public class InvalidJwtException extends InvalidLoginRequestException {
    public InvalidJwtException(String errorMessage) {
        super(errorMessage);
    }
}
