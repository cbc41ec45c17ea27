/*
 * Reports a duplicate LDAP directory configuration, identified either by its name or by its UUID.
 * Each factory uses its own message key and parameter, so a message built for the name case never
 * carries an id, and the reverse holds too.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class LdapDirectoryConfigAlreadyExistsException extends FormattableRuntimeException {

    public static final String MSG_KEY_DIRECTORY_EXISTS_NAME = "ldapdirectoryconfig.already.exists.with.name";

    public static final String MSG_KEY_DIRECTORY_EXISTS_ID = "ldapdirectoryconfig.already.exists.with.id";

    public static final String PARAM_DIRECTORY_NAME = "directoryName";

    public static final String PARAM_ID_NAME = "id";

    private LdapDirectoryConfigAlreadyExistsException(String messageKey) {
        super(messageKey);
    }

    public static LdapDirectoryConfigAlreadyExistsException withName(String directoryName) {
        return (LdapDirectoryConfigAlreadyExistsException) new LdapDirectoryConfigAlreadyExistsException(MSG_KEY_DIRECTORY_EXISTS_NAME)
                .addParameter(PARAM_DIRECTORY_NAME, directoryName);
    }

    /**
     * Passes the UUID object itself, whereas withName passes a String.
     */
    public static LdapDirectoryConfigAlreadyExistsException withId(UUID id) {
        return (LdapDirectoryConfigAlreadyExistsException) new LdapDirectoryConfigAlreadyExistsException(MSG_KEY_DIRECTORY_EXISTS_ID)
                .addParameter(PARAM_ID_NAME, id);
    }
}
