/*
 * Formattable exception that adds the user id as the userId parameter inside its constructor, so
 * callers need no separate call to attach it.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class UserMembershipDetectionException extends FormattableRuntimeException {

    public static final String MESSAGE_KEY = "cannot.determine.user.group.membership";

    private static final String USER_ID_PARAM = "userId";

    public UserMembershipDetectionException(String userId) {
        super(MESSAGE_KEY);
        addParameter(USER_ID_PARAM, userId);
    }

}
