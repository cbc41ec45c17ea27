package com.vmware.vidm.common.validations.validator.impl;

import com.vmware.vidm.common.validations.utils.UserAgentSanitizer;
import com.vmware.vidm.common.validations.validator.KnownHttpHeaders;

/**
 * Never rejects a request: it never calls handleFailure and never throws.
 */
public class UserAgentHeaderValidator extends  AbstractHttpHeaderValidator {

    private final UserAgentSanitizer userAgentSanitizer;

    /**
     * Create new {@link UserAgentHeaderValidator}
     */
    public UserAgentHeaderValidator(UserAgentSanitizer userAgentSanitizer) {
        this.userAgentSanitizer = userAgentSanitizer;
    }

    /**
     * Sanitizes the header value when header validation is turned on.
     *
     * @param value header value to sanitize
     * @return sanitized header value, or the value as-is if header validation is turned off.
     */
    @Override
    public String validateOrSanitize(final String value) {
        // With validation enabled, the sanitizer's output replaces the value instead of a pass or
        // fail check.
        return this.isHeaderValidationEnabled() ? userAgentSanitizer.sanitizeUserAgent(value) : value;
    }

    @Override
    public String getTargetHeader() {
        // Fixed name, independent of the key this validator is stored under.
        return KnownHttpHeaders.USER_AGENT.getHeaderName();
    }
}
