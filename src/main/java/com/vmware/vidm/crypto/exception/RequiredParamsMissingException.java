/*
 * Unchecked exception with a fixed message key that records the missing parameter's name under
 * "id"; both constants are private, so callers cannot refer to them.
 */
package com.vmware.vidm.crypto.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class RequiredParamsMissingException extends FormattableRuntimeException {
    private static final String MESSAGE_KEY = "required.param.missing";
    private static final String PARAM_ID = "id";

    public RequiredParamsMissingException(String param) {
        super(MESSAGE_KEY);
        addParameter(PARAM_ID, param);
    }
}
