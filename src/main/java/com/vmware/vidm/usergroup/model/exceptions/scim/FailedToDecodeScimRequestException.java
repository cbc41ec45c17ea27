/*
 * Runtime exception for a SCIM request that cannot be decoded. It always carries the same fixed
 * message key and no parameters.
 */
package com.vmware.vidm.usergroup.model.exceptions.scim;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class FailedToDecodeScimRequestException extends FormattableRuntimeException {
    private static final String MESSAGE_KEY = "scim.error.request.invalid";

    private FailedToDecodeScimRequestException() {
        super(MESSAGE_KEY);
    }

    /**
     * The declared return type is the base class, so callers see only FormattableRuntimeException.
     */
    public static FormattableRuntimeException withInvalidScimRequestException() {
        return new FailedToDecodeScimRequestException();
    }
}
