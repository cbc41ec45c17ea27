package com.vmware.vidm.dirsynclib.exception;

import java.text.MessageFormat;

/**
 * Message texts of the sync library, with MessageFormat placeholders ({0}, {1}, ...).
 */
public enum Messages {

    /**
     * Arguments: group name, group external id, member external id.
     */
    DIR_SYNC_INVALID_USER_REPORTED_BY_SERVICE(
            "Group {0} with external id {1} contains the member with external id {2}, which is not synced as part of this directory");

    private final String message;

    Messages(final String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public String getFormattedMessage(final Object... args) {
        return MessageFormat.format(message, args);
    }
}
