/*
 * Defines the exception for an attempt to change the JIT default domain, which this code treats as
 * read-only.
 */
package com.vmware.vidm.federation.datastore.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class IdentityProviderReadOnlyFieldChangeException extends FormattableRuntimeException {
    private static final String MSG_KEY = "idp.jit.default.domain.modify.not.allowed";

    /**
     * The private constructor makes withJitDefaultDomain the only way to build it, so the key is
     * always MSG_KEY and no parameters are attached.
     */
    private IdentityProviderReadOnlyFieldChangeException(String msgKey) {
        super(msgKey);
    }

    public static IdentityProviderReadOnlyFieldChangeException withJitDefaultDomain() {
        return new IdentityProviderReadOnlyFieldChangeException(MSG_KEY);
    }
}
