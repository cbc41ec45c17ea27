/*
 * Carries SCIM query-building errors as message keys, with the attribute name as a parameter where
 * one applies. Callers create an instance and chain one with* method, e.g. new
 * QueryBuilderException().withUnsupportedSortAttribute(name), then throw the result. Each builder
 * adds a single Formattable and casts the inherited return value back to this type.
 */
package com.vmware.vidm.usergroup.scim2.exception;

import com.vmware.vidm.common.exception.Formattable;
import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

/*
 * Container class for all the exception thrown by QueryBuilderService.
 */
public class QueryBuilderException extends MultiFormattableRuntimeException {
    /**
     * These four keys are what the with* builders pass to FormattableImpl.
     */
    public static final String KEY_UNSUPPORTED_FILTER =
            "scim.error.filter.unsupported";
    public static final String KEY_UNSUPPORTED_FILTER_FOR_ID =
            "scim.error.filter.unsupported.for.id";
    public static final String KEY_UNSUPPORTED_FILTER_ATTRIBUTE =
            "scim.error.filter.unsupported.attribute";
    public static final String KEY_UNSUPPORTED_SORT_ATTRIBUTE =
            "scim.error.sort.unsupported.attribute";

    public QueryBuilderException withUnsupportedFilter() {
        // The cast throws ClassCastException unless withFormatable returns a
        // QueryBuilderException.
        return (QueryBuilderException) withFormatable(new Formattable[]{new FormattableImpl(KEY_UNSUPPORTED_FILTER)});
    }

    public QueryBuilderException withUnsupportedFilterForId() {
        return (QueryBuilderException) withFormatable(new Formattable[]{new FormattableImpl(KEY_UNSUPPORTED_FILTER_FOR_ID)});
    }

    public QueryBuilderException withUnsupportedFilterAttribute(final String attribute) {
        // The "attribute" parameter carries the rejected name into the formatted message.
        return (QueryBuilderException) withFormatable(new Formattable[]{new FormattableImpl(KEY_UNSUPPORTED_FILTER_ATTRIBUTE)
                .addParameter("attribute", attribute)});
    }

    public QueryBuilderException withUnsupportedSortAttribute(final String attribute) {
        return (QueryBuilderException) withFormatable(new Formattable[]{new FormattableImpl(KEY_UNSUPPORTED_SORT_ATTRIBUTE)
                .addParameter("attribute", attribute)});
    }
}
