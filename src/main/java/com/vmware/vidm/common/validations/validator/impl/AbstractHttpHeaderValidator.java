package com.vmware.vidm.common.validations.validator.impl;

import com.vmware.vidm.common.validations.utils.ValidationFlagsProvider;
import com.vmware.vidm.common.validations.validator.HttpHeaderValidator;
import com.vmware.vidm.common.validations.validator.exceptions.BadHeaderException;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;

import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class with useful instruments for HttpHeaderValidators
 *
 * @see HttpHeaderValidator
 */
public abstract class AbstractHttpHeaderValidator implements HttpHeaderValidator {

    protected final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Cap on characters logged per failure. For example, a 2000-character value logs only its
     * first 512 characters, which as ASCII become 684 Base64 characters.
     */
    private static final int LOGGABLE_VALUE_MAX_WIDTH = 512;

    /**
     * Indicates failure during header validation. Acts depending on {@link #isHeaderValidationEnabled()} flag.
     *
     * @param headerValue header value to log
     * @return given header value if header validation is turned off
     * @throws WebApplicationException if header validation is turned on
     */
    protected String handleFailure(@Nullable final String headerValue) {
        // Logging comes before the flag check, so failures are recorded whether or not the request
        // is rejected.
        logValidationFailure(headerValue);
        if (isHeaderValidationEnabled()) {
            // The 400 response names only the header, not its value.
            throw new WebApplicationException(Response.Status.BAD_REQUEST, new BadHeaderException(getTargetHeader()));
        }
        return headerValue;
    }

    private void logValidationFailure(String headerValue) {
        // Null and "" both log as <empty>.
        if (!StringUtils.isEmpty(headerValue)) {
            // Base64 keeps raw header bytes such as CR or LF from breaking up the log line.
            final var encodedHeaderValue = Base64.getEncoder()
                    .encodeToString(StringUtils.truncate(headerValue, LOGGABLE_VALUE_MAX_WIDTH)
                            .getBytes(StandardCharsets.UTF_8));
            log.warn("[ValidationFailure] Header validation failed for {}, value: {}", getTargetHeader(),
                    encodedHeaderValue);
        } else {
            log.warn("[ValidationFailure] Header validation failed for {}, value: <empty>", getTargetHeader());
        }
    }

    /**
     * Queried on every call rather than cached here.
     */
    boolean isHeaderValidationEnabled() {
        return ValidationFlagsProvider.getInstance().isHeaderValidationEnabled();
    }
}
