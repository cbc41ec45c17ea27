/*
 * Defines an unchecked, formattable exception raised when a sync client action is not the one
 * expected. Callers use the static factory, which sets a private message key and adds the expected
 * action as a parameter.
 */
package com.vmware.vidm.usergroup.resource.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidBrokerSyncClientActionException extends FormattableRuntimeException {
    private static final String MSG_KEY_INVALID_ACTION =
            "broker.directory.syncclientconfiguration.invalid.action";

    /**
     * This parameter holds the expected action, not an id.
     */
    public static final String PARAM_ID = "expectedAction";

    private InvalidBrokerSyncClientActionException(final String key) {
        super(key);
    }

    public static InvalidBrokerSyncClientActionException withExpectedAction(final String action) {
        return (InvalidBrokerSyncClientActionException) new InvalidBrokerSyncClientActionException(MSG_KEY_INVALID_ACTION)
                .addParameter(PARAM_ID, action);
    }
}
