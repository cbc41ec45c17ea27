/*
 * Rejects an operation while read-only mode is enforced. Its only constructor always uses the
 * single public message key.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class ReadOnlyModeException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "readonly.enforced.error";
    public ReadOnlyModeException() {
        super(MESSAGE_KEY);
    }
}
