/*
 * Collects one or more SCIM filter conversion messages in a single exception. The class declares
 * no constructor, so a caller creates an instance with the implicit no-argument one. The caller
 * then invokes instance methods that each build a FormattableImpl with one key and its parameters
 * and pass it to withFormatable. Each method casts the result back to this type, so the calls can
 * be chained.
 */
package com.vmware.vidm.usergroup.model.exceptions.scim;

import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

/**
 * Exception for conversion of SCIM filters to domain search criteria.
 */
public class ScimFilterConversionException extends MultiFormattableRuntimeException {
    public static final String MSG_KEY_SCIM_CONVERSION = "scim.error.fail.conversion";
    public static final String MSG_KEY_UNSUPPORTED_FILTER_TYPE_FOR_ATTRIBUTE =
            "scim.error.unsupported.filter.for.attribute";
    public static final String MSG_KEY_SCIM_FILTER_LIMIT = "scim.error.filter.limit";
    public static final String MSG_KEY_SCIM_FILTER_EXPRESSIONS_LIMIT = "scim.error.filter.expressions.limit";

    /* constants corresponding to placeholders in i18n bundle */
    public static final String PARAM_FILTER_OPERATION = "filterOp";
    /**
     * The attribute name goes into messages under this placeholder, alongside either the operation
     * or the filter attribute.
     */
    public static final String PARAM_ATTRIBUTE_NAME = "attribute";

    /**
     * These placeholder names are private, unlike the two above, so only this class's methods set
     * them.
     */
    private static final String PARAM_FILTER_ATTRIBUTE = "filterAttr";
    private static final String PARAM_FILTER_LIMIT = "filterLimit";

    /**
     * Fills the unsupported-filter message with the operation and the attribute it was applied to.
     */
    @SuppressWarnings("unchecked")
    public ScimFilterConversionException withUnsupportedFilterOperation(
            final String filterOperation, final String attributeName) {
        return (ScimFilterConversionException) withFormatable(
                new FormattableImpl(MSG_KEY_UNSUPPORTED_FILTER_TYPE_FOR_ATTRIBUTE)
                        .addParameter(PARAM_FILTER_OPERATION, filterOperation)
                        .addParameter(PARAM_ATTRIBUTE_NAME, attributeName));
    }
    
    /**
     * Uses the same key as withUnsupportedFilterOperation but fills filterAttr instead of
     * filterOp. The message's filterOp placeholder therefore gets no value from this method.
     */
    @SuppressWarnings("unchecked")
    public ScimFilterConversionException withUnsupportedFilterAttribute(
            final String filterAttribute, final String attributeName) {
        return (ScimFilterConversionException) withFormatable(
                new FormattableImpl(MSG_KEY_UNSUPPORTED_FILTER_TYPE_FOR_ATTRIBUTE)
                        .addParameter(PARAM_FILTER_ATTRIBUTE, filterAttribute)
                        .addParameter(PARAM_ATTRIBUTE_NAME, attributeName));
    }
    
    /**
     * Adds the general conversion failure message with no parameters.
     */
    @SuppressWarnings("unchecked")
    public ScimFilterConversionException withFailConversion() {
        return (ScimFilterConversionException) withFormatable(
                new FormattableImpl(MSG_KEY_SCIM_CONVERSION));
    }
    
    /**
     * Records the numeric limit under filterLimit, for example 50, which the limit message can
     * show.
     */
    @SuppressWarnings("unchecked")
    public ScimFilterConversionException withFilterLimitExceeded(int filterLimit) {
        return (ScimFilterConversionException) withFormatable(
                new FormattableImpl(MSG_KEY_SCIM_FILTER_LIMIT)
                        .addParameter(PARAM_FILTER_LIMIT, filterLimit));
    }

    /**
     * Uses the same filterLimit placeholder as the previous method but a separate key for the
     * count of filter expressions.
     */
    @SuppressWarnings("unchecked")
    public ScimFilterConversionException withFilterExpressionsLimitExceeded(int filterLimit) {
        return (ScimFilterConversionException) withFormatable(
                new FormattableImpl(MSG_KEY_SCIM_FILTER_EXPRESSIONS_LIMIT)
                        .addParameter(PARAM_FILTER_LIMIT, filterLimit));
    }

}
