/*
 * Wraps a failure met while handling a SCIM user request. badUserRequest supplies the fixed user
 * key and keeps the given throwable as the cause. The protected constructor lets subclasses pass
 * other keys.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Exception used to indicate the SCIM request is invalid
 *
 */
public class ScimInvalidRequest extends FormattableRuntimeException {

    public static final String USER_INVALID_REQUEST = "usergroup.scim.user.invalid.request";

    protected ScimInvalidRequest(String message, Throwable throwable) {
        super(message, throwable);
    }

    public static ScimInvalidRequest badUserRequest(Throwable throwable) {
        return new ScimInvalidRequest(USER_INVALID_REQUEST, throwable);
    }

}
