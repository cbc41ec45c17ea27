/*
 * Signals that sync is not supported for nested groups and members, and stores caller text as the
 * "message" parameter under a fixed key.
 */
package com.vmware.vidm.dirsynclib.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class NotSupportedNestedGroupsAndMembersSyncException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "diff.sync.not.supported.for.nestedgroups";
    public static final String MESSAGE_VALUE = "message";

    public NotSupportedNestedGroupsAndMembersSyncException(final String messageValue) {
        super(MESSAGE_KEY);
        addParameter(MESSAGE_VALUE, messageValue);
    }
}
