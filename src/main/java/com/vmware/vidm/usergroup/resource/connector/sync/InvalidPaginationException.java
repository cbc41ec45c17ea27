/*
 * Unchecked pagination error that hands a fixed message key, not the rejected values, to its
 * formattable parent.
 */
package com.vmware.vidm.usergroup.resource.connector.sync;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidPaginationException extends FormattableRuntimeException {
    private final static String MESSAGE = "invalid.pagination.parameters";

    public InvalidPaginationException() {
        super(MESSAGE);
    }
}
