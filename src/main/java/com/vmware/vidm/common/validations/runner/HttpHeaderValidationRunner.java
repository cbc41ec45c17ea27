package com.vmware.vidm.common.validations.runner;

import com.vmware.vidm.common.validations.AllowedCharConstraint;
import com.vmware.vidm.common.validations.utils.ValidationFlagsProvider;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.ValidatorFactory;

import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Validation runner for http headers.
 */
public class HttpHeaderValidationRunner {

    /**
     * Set once in a constructor. The singleton gets it from the default factory; the
     * package-private constructor takes one passed in.
     */
    private final Validator validator;

    /**
     * Built eagerly when the class loads, so the default Bean Validation provider must be on the
     * classpath or class initialisation fails.
     */
    private static final HttpHeaderValidationRunner INSTANCE = new HttpHeaderValidationRunner();

    public static HttpHeaderValidationRunner getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the validation annotations defined on the given object.
     *
     * @param <T>                type of the validated object
     * @param constrainedObject annotated object
     * @return Set of contrainst violations
     */
    public <T> Set<ConstraintViolation<T>> validate(final T constrainedObject) {
        return this.validator.validate(constrainedObject);
    }

    /**
     * Validate accpet header value. Header value must comply with regex rule as well as the maximum length limit.
     *
     * @param value Accept header value
     * @return True if constraints are not violated
     */
    public boolean isValidAccept(final String value) {
        return validate("accept", value);
    }

    /**
     * Validate contentType header value. Header value must comply with regex rule as well as the maximum length
     * limit.
     *
     * @param value Content-Type header value
     * @return True if constraints are not violated
     */
    public boolean isValidContentType(final String value) {
        return validate("contentType", value);
    }

    /**
     * Validate tenant id header value. Header value must comply with regex rule as well as the maximum length limit.
     *
     * @param value X-Tenant-Id header value
     * @return True if constraints are not violated
     */
    public boolean isValidTenantId(final String value) {
        return validate("xTenantId", value);
    }

    /**
     * Validate Real IP header header. Header value must comply with regex rule as well as the maximum length limit.
     *
     * @param value X-Real-Ip header value
     * @return True if constraints are not violated
     */
    public boolean isValidRealIp(final String value) {
        return validate("xRealIp", value);
    }

    /**
     * Validates X-Amzn-Trace-Id header. Header value must comply with regex rule as well as the maximum length limit.
     *
     * @param value X-Amzn-Trace-Id header value
     * @return true if constraints are not violated
     */
    public boolean isValidAmazonTraceId(final String value) {
        return validate("xAmazonTraceId", value);
    }

    /**
     * Validate XFF header header. Header value must comply with regex rule as well as the maximum length limit.
     *
     * @param value X-Forwarded-For header value
     * @return True if constraints are not violated
     */
    public boolean isValidXff(final String value) {
        return validate("xForwardedFor", value);
    }

    /**
     * Proxy to {@link Validator#validateValue} returns true if validation is successful.
     */
    private boolean validate(String propertyName, String value) {
        // Checks the value against the constraints on the named field of KnownHeadersConstraints,
        // without needing an instance. The name must match a field exactly; Bean Validation
        // rejects unknown property names with IllegalArgumentException. An empty violation set
        // means the value is valid.
        return CollectionUtils
                .isEmpty(this.validator.validateValue(KnownHeadersConstraints.class, propertyName, value));
    }

    /**
     * KnownHeadersConstraints defines all known headers regex validation and maximum value length.
     */
    static class KnownHeadersConstraints {
        /**
         * These are lists of characters written without surrounding brackets. Hex digits, dots,
         * colons and spaces cover both IPv4 and IPv6 text forms.
         */
        private static final String ALLOWED_IP_ADDRESS_CHARS = "a-fA-F0-9\\.: ";
        /**
         * Same characters as the xForwardedFor pattern plus ';', which media-type parameters need.
         * '=' and space are already in that set.
         */
        private static final String ALLOWED_MEDIA_TYPE_CHARS = "\\p{L}\\p{N}\\-_.@'()\\+,./:?!#$%&*=^`{|}~ =;";
        public static final String ALLOWED_AMAZON_TRACE_ID_CHARS = ALLOWED_MEDIA_TYPE_CHARS;

        /**
         * Every constraint carries HEADER_VALIDATION_FLAG, the name
         * ValidationFlagsProvider.shouldSkipEnforcement answers from the header-validation switch.
         * That switch is off by default.
         */
        @AllowedCharConstraint(message = "invalid.tenant.id", allowedCharPattern =
                "a-zA-Z0-9\\-", max = 64, flag = ValidationFlagsProvider.HEADER_VALIDATION_FLAG)
        private String xTenantId;
        @AllowedCharConstraint(max = 512, message = "invalid.xff.header", allowedCharPattern =
                "\\p{L}\\p{N}\\-_.@'()\\+,./:?!#$%&*=^`{|}~ ", flag = ValidationFlagsProvider.HEADER_VALIDATION_FLAG)
        private String xForwardedFor;
        @AllowedCharConstraint(max = 512, message = "invalid.content.type", allowedCharPattern =
                ALLOWED_MEDIA_TYPE_CHARS, flag = ValidationFlagsProvider.HEADER_VALIDATION_FLAG)
        private String contentType;
        @AllowedCharConstraint(max = 512, message = "invalid.accept.type", allowedCharPattern =
                ALLOWED_MEDIA_TYPE_CHARS, flag = ValidationFlagsProvider.HEADER_VALIDATION_FLAG)
        private String accept;
        @AllowedCharConstraint(max = 48, message = "invalid.real.ip",
                allowedCharPattern = ALLOWED_IP_ADDRESS_CHARS, flag = ValidationFlagsProvider.HEADER_VALIDATION_FLAG)
        private String xRealIp;
        @AllowedCharConstraint(max = 512, message = "invalid.amzn.trace.id",
                allowedCharPattern = ALLOWED_AMAZON_TRACE_ID_CHARS,
                flag = ValidationFlagsProvider.HEADER_VALIDATION_FLAG)
        private String xAmazonTraceId;

    }

    /**
     * Lets a caller supply its own Validator instead of the default factory's.
     */
    HttpHeaderValidationRunner(Validator validator) {
        this.validator = validator;
    }

    private HttpHeaderValidationRunner() {
        // The factory is closed when this block ends; only the Validator it produced is kept.
        try (ValidatorFactory validatorFactory = Validation.buildDefaultValidatorFactory()) {
            this.validator = validatorFactory.getValidator();
        }
    }

}
