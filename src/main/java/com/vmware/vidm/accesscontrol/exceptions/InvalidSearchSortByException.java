/*
 * Formattable exception for an unsupported sort-by field. It always uses one fixed key with no
 * parameters, and the factory only calls the constructor.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidSearchSortByException extends FormattableRuntimeException {

    public static final String MESSAGE_KEY = "role.sort.by.validation";

    public InvalidSearchSortByException() {
        super(MESSAGE_KEY);
    }

    public static InvalidSearchSortByException invalidSortBy() {
        return new InvalidSearchSortByException();
    }

}
