package com.vmware.vidm.common.validations.validator.impl;

import java.util.function.Function;

/**
 * Adapts a boolean check to the validator interface; the value itself is never changed.
 */
public class HttpHeaderValidatorImpl extends AbstractHttpHeaderValidator {

    private final String targetHeader;
    private final Function<String, Boolean> validatorFunction;

    /**
     * Create new HttpHeaderValidator, which checks value of specific header with look-up function.
     *
     * @param targetHeader name of target header to validate
     * @param validatorFunction function returning true for valid header values
     */
    public  HttpHeaderValidatorImpl(final String targetHeader, final Function<String, Boolean> validatorFunction) {
        this.targetHeader = targetHeader;
        this.validatorFunction = validatorFunction;
    }

    /**
     * @return name of header this validator works with
     */
    @Override
    public String getTargetHeader() {
        return targetHeader;
    }

    /**
     * Check header value with {@link #validatorFunction}
     *
     * @param value value to check
     * @throws WebApplicationException if the value fails and header validation is turned on
     * @return given value if it passes or header validation is turned off
     */
    @Override
    public String validateOrSanitize(String value) {
        // Boolean.TRUE.equals treats a null result from the function as a failure. A passing value
        // is returned unchanged.
        return Boolean.TRUE.equals(validatorFunction.apply(value)) ? value : handleFailure(value);
    }
}
