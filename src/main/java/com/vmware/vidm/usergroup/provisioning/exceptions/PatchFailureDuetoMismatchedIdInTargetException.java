/*
 * Error for a patch whose id stored in the target does not match. The private constructor means
 * the only way to build one is forIdFromBrokerInTarget, which always attaches the id under
 * BROKER_ID_IN_TARGET_KEY.
 */
package com.vmware.vidm.usergroup.provisioning.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class PatchFailureDuetoMismatchedIdInTargetException extends FormattableRuntimeException {

    public static final String MESSAGE_KEY = "provisioning.patch.failed.mismatched.entity";
    public static final String BROKER_ID_IN_TARGET_KEY = "idFromBrokerInTarget";

    private PatchFailureDuetoMismatchedIdInTargetException(){
        super(MESSAGE_KEY);
    }

    public static PatchFailureDuetoMismatchedIdInTargetException forIdFromBrokerInTarget(String idFromBrokerInTarget) {
        return (PatchFailureDuetoMismatchedIdInTargetException)new PatchFailureDuetoMismatchedIdInTargetException().addParameter(BROKER_ID_IN_TARGET_KEY, idFromBrokerInTarget);
    }

}
