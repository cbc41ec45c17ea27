/*
 * Formattable exception for an invalid user. It is keyed invalid.user, with the user id stored
 * under the private userId parameter name, null included.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidUserException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "invalid.user";
    private static final String USER_ID_PARAM = "userId";

    public InvalidUserException(String userId) {
        super(MESSAGE_KEY);
        addParameter(USER_ID_PARAM, userId);
    }
}
