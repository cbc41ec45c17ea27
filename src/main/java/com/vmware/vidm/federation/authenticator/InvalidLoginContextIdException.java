/*
 * MissingLoginContextException variant that carries the rejected context id, passed straight to
 * the super constructor.
 */
package com.vmware.vidm.federation.authenticator;

import com.vmware.vidm.federation.exception.MissingLoginContextException;

public class InvalidLoginContextIdException extends MissingLoginContextException {
    public InvalidLoginContextIdException(String invalidContextId) {
        super(invalidContextId);
    }
}
