/*
 * Reports an unauthorized SCIM request. unauthorized passes its argument straight through as the
 * message key, so the caller chooses the key.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class ScimUnauthorizedException extends FormattableRuntimeException {
    protected ScimUnauthorizedException(String key) {
        super(key);
    }

    public static ScimUnauthorizedException unauthorized(String message) {
        return new ScimUnauthorizedException(message);
    }
}
