/*
 * Like NoMatchingAuthTypeFoundException, but keyed by an auth type id, which appears only in the
 * message.
 */
package com.vmware.vidm.federation.authenticator;

import java.util.UUID;

public class NoMatchingAuthTypeIdFoundException extends AuthenticatorException {
    public NoMatchingAuthTypeIdFoundException(UUID authTypeId) {
        super("No matching auth type for: " + authTypeId);
    }
}
