/*
 * Error reporting that an update could not proceed because of an earlier delete; forEntity
 * attaches the target-side resource id as a message parameter.
 */
package com.vmware.vidm.usergroup.provisioning.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class FailUpdateDueToExistingDeleteError extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "failed.update.due.to.previous.delete";
    public static final String RESOURCE_ID_IN_TARGET_KEY = "resourceIdInTarget";

    public FailUpdateDueToExistingDeleteError(String messageKey) {
        super(messageKey);
    }

    public static FailUpdateDueToExistingDeleteError forEntity(String resourceIdInTarget) {
        // The cast is needed because addParameter is declared on the base type. The literal key
        // equals RESOURCE_ID_IN_TARGET_KEY.
        return (FailUpdateDueToExistingDeleteError)new FailUpdateDueToExistingDeleteError(MESSAGE_KEY).addParameter("resourceIdInTarget", resourceIdInTarget);
    }
}
