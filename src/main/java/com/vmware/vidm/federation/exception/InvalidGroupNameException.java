/*
 * Unchecked, formattable error for a rejected group name. The factory method pairs a fixed message
 * key with the offending name under the groupName parameter, ready for message formatting.
 */
package com.vmware.vidm.federation.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidGroupNameException extends FormattableRuntimeException {

    public static final String MESSAGE_KEY = "invalid.group.name";
    public static final String PARAM_GROUP_NAME = "groupName";

    public InvalidGroupNameException(final String message) {
        super(message);
    }

    public static InvalidGroupNameException withGroupName(final String groupName) {
        return (InvalidGroupNameException) new InvalidGroupNameException(MESSAGE_KEY)
                .addParameter(PARAM_GROUP_NAME, groupName);
    }
}
