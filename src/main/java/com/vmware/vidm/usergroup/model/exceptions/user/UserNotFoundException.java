/*
 * Reports that no user exists for a given UUID, attached under the userId parameter.
 */
package com.vmware.vidm.usergroup.model.exceptions.user;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class UserNotFoundException extends FormattableRuntimeException {
    private UserNotFoundException(String message) {
        super(message);
    }

    public static final String MSG_KEY_NOT_FOUND = "user.not.found";

    public static final String PARAM_USER_ID = "userId";

    /**
     * Takes a UUID rather than a string, so the parameter holds the id object as given.
     */
    public static UserNotFoundException withUserId(UUID id) {
        return (UserNotFoundException) new UserNotFoundException(MSG_KEY_NOT_FOUND)
                .addParameter(PARAM_USER_ID, id);
    }
}
