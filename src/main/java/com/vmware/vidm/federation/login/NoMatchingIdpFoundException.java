/*
 * Unchecked exception carrying only an AuthType, with no message or cause; the field is transient,
 * so serialization drops it.
 */
package com.vmware.vidm.federation.login;

import com.vmware.vidm.federation.ruleset.model.AuthType;

public class NoMatchingIdpFoundException extends RuntimeException {
    private final transient AuthType authType;

    public NoMatchingIdpFoundException(AuthType authType) {
        this.authType = authType;
    }

    public AuthType getAuthType() {
        return authType;
    }
}
