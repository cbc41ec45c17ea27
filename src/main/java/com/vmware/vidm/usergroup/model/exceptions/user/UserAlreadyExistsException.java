/*
 * Reports a user conflicting with an existing one, by external id or by username within a domain.
 * The exception is created with the implicit no-argument constructor. Its instance methods then
 * each pass a new FormattableImpl to withFormatable and return the same exception typed as this
 * class, so calls can be chained.
 */
package com.vmware.vidm.usergroup.model.exceptions.user;

import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

public class UserAlreadyExistsException extends MultiFormattableRuntimeException {

    public static final String MSG_KEY_USER_EXISTS_EXTERNAL_ID = "user.already.exists.with.external.id";

    public static final String PARAM_USER_EXTERNAL_ID = "externalId";

    /**
     * Example: new UserAlreadyExistsException().withExternalId("e1") gives a formattable with key
     * user.already.exists.with.external.id and externalId=e1.
     */
    public UserAlreadyExistsException withExternalId(String externalId) {
        return (UserAlreadyExistsException) withFormatable(new FormattableImpl(MSG_KEY_USER_EXISTS_EXTERNAL_ID)
                .addParameter(PARAM_USER_EXTERNAL_ID, externalId));
    }

    public static final String MSG_KEY_USER_EXISTS_USERNAME = "user.already.exists.with.username";

    public static final String PARAM_USERNAME = "username";

    /**
     * Private, so only withUsername attaches the domain, as a second parameter next to username.
     */
    private static final String PARAM_DOMAIN = "domain";

    public UserAlreadyExistsException withUsername(String username, String domain) {
        return (UserAlreadyExistsException) withFormatable(new FormattableImpl(MSG_KEY_USER_EXISTS_USERNAME)
                .addParameter(PARAM_USERNAME, username)
                .addParameter(PARAM_DOMAIN, domain));
    }
}
