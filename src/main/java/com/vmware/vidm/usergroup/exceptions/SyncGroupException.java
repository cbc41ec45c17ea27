/*
 * Formattable error for user/group sync views, built only through two factories that fill in
 * message parameters. notFound uses the not-found key with just the group name. withMessage uses
 * the error key and adds both the group name and the error text. The cast to SyncGroupException is
 * followed by returning the wider FormattableRuntimeException type.
 */
package com.vmware.vidm.usergroup.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * User/group sync view exception
 */
public class SyncGroupException extends FormattableRuntimeException {
    private static final String MESSAGE_KEY_NOT_FOUND = "dirsynclib.sync.group.not.found";
    private static final String MESSAGE_KEY_ERROR = "dirsynclib.sync.group.error";

    private static final String MESSAGE = "message";
    private static final String GROUPNAME = "groupname";

    private SyncGroupException(String messageKey) {
        super(messageKey);
    }

    public static FormattableRuntimeException notFound(String groupname) {
        return (SyncGroupException) new SyncGroupException(MESSAGE_KEY_NOT_FOUND).addParameter(GROUPNAME, groupname);
    }

    /**
     * Parameters are added in the order group name, then message, so a template can use both.
     */
    public static FormattableRuntimeException withMessage(String groupname, String error) {
        return (SyncGroupException) new SyncGroupException(MESSAGE_KEY_ERROR).addParameter(GROUPNAME, groupname)
                .addParameter(MESSAGE, error);
    }

}
