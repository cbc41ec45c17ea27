package com.vmware.vidm.common.validations.validator;

/**
 * Validates specific Http Header according to conditions declared in implementation
 */
public interface HttpHeaderValidator {

    /**
     * Get target Http Header {@link KnownHttpHeaders}
     *
     * @return name of HttpHeader to validate
     */
    String getTargetHeader();

    /**
     * Checks that given header value is valid according to validator rules.
     * If the value is invalid behavior depends on whether header validation is enabled.
     *
     * @param value header value to validate
     * @return value as-is (or sanitized) if header validation is turned off or the value is valid.
     * @throws WebApplicationException with status BadRequest if header validation is turned on
     */
    String validateOrSanitize(final String value);
}
