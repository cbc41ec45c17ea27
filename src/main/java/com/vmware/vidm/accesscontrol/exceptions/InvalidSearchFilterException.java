/*
 * Formattable exception for a bad search filter. Both factories share one message key and differ
 * only in the parameter name that holds the rejected text: filterOp for an operator, key for a
 * filter key.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class InvalidSearchFilterException extends FormattableRuntimeException {

    public static final String MESSAGE_KEY = "invalid.search.filter";
    public static final String PARAM_FILTER_OPERATION = "filterOp";
    public static final String PARAM_FILTER_KEY = "key";

    /**
     * field names the parameter, and the public constructor accepts any name.
     */
    public InvalidSearchFilterException(final String field, final String filter) {
        super(MESSAGE_KEY);
        addParameter(field, filter);
    }

    public static InvalidSearchFilterException invalidSearchFilterOperator(final String filter) {
        return new InvalidSearchFilterException(PARAM_FILTER_OPERATION, filter);
    }

    public static InvalidSearchFilterException invalidSearchFilterKey(final String filter) {
        return new InvalidSearchFilterException(PARAM_FILTER_KEY, filter);
    }

}
