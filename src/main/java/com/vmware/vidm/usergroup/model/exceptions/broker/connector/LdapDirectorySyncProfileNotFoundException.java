/*
 * Reports a missing sync profile for a directory, attaching the directory's UUID string under the
 * public directoryUuid parameter. The key stays private, so withId is the only way outside this
 * class to attach that key.
 */
package com.vmware.vidm.usergroup.model.exceptions.broker.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LdapDirectorySyncProfileNotFoundException extends FormattableRuntimeException {

    private static final String MSG_KEY_NOT_FOUND_DIRECTORY_ID = "ldap.directory.sync.profile.not.found";

    public static final String PARAM_DIRECTORY_ID = "directoryUuid";

    public LdapDirectorySyncProfileNotFoundException(String messageKey) {
        super(messageKey);
    }

    public static LdapDirectorySyncProfileNotFoundException withId(String directoryUuid) {
        return (LdapDirectorySyncProfileNotFoundException) new LdapDirectorySyncProfileNotFoundException(MSG_KEY_NOT_FOUND_DIRECTORY_ID)
                .addParameter(PARAM_DIRECTORY_ID, directoryUuid);
    }
}
