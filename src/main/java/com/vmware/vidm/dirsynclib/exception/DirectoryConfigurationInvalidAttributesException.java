/*
 * Signals that a directory group or user has no object UUID and names the entry by its
 * distinguished name. Each of the two static factories pairs a fixed message key with a DN
 * parameter and returns the result as the FormattableRuntimeException base type.
 */
package com.vmware.vidm.dirsynclib.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class DirectoryConfigurationInvalidAttributesException extends FormattableRuntimeException {

    public final static String GROUP_OBJECT_UUID_NOT_FOUND_MESSAGE_KEY =
            "dirsynclib.directory.configuration.group.objectUUID.not.found";
    public final static String GROUP_DN_PARAM = "groupDn";
    
    public final static String USER_OBJECT_UUID_NOT_FOUND_MESSAGE_KEY =
            "dirsynclib.directory.configuration.user.objectUUID.not.found";
    public final static String USER_DN_PARAM = "userDn";

    public DirectoryConfigurationInvalidAttributesException(String messageKey) {
        super(messageKey);
    }

    /**
     * The declared return type is the base class, matching the value that the addParameter call
     * yields at the end of the chain.
     */
    public static FormattableRuntimeException notFoundGroupObjectUuid(String groupDn) {
        return new DirectoryConfigurationInvalidAttributesException(GROUP_OBJECT_UUID_NOT_FOUND_MESSAGE_KEY)
                .addParameter(GROUP_DN_PARAM, groupDn);
    }

    public static FormattableRuntimeException notFoundUserObjectUuid(String userDn) {
        return new DirectoryConfigurationInvalidAttributesException(USER_OBJECT_UUID_NOT_FOUND_MESSAGE_KEY)
                .addParameter(USER_DN_PARAM, userDn);
    }
}
