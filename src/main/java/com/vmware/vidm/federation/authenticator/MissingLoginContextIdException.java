/*
 * Signals an absent login context id; unlike InvalidLoginContextIdException, it takes no id
 * argument.
 */
package com.vmware.vidm.federation.authenticator;

import com.vmware.vidm.federation.exception.MissingLoginContextException;

public class MissingLoginContextIdException extends MissingLoginContextException {
    public MissingLoginContextIdException() {
        super("");
    }
}
