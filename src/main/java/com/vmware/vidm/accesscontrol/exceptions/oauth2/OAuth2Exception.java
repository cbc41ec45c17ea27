/*
 * Abstract base for OAuth2 errors. Each instance carries an OAuth2ErrorType code and an
 * ExceptionMetricType bucket, both fixed at construction and read back through the getters.
 * Subclasses choose both values and pass a message key to the formattable parent, with or without
 * a cause.
 */
package com.vmware.vidm.accesscontrol.exceptions.oauth2;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public abstract class OAuth2Exception extends FormattableRuntimeException {
    public enum OAuth2ErrorType {
        INVALID_REQUEST("invalid_request"),
        INVALID_CLIENT("invalid_client"),
        INVALID_GRANT("invalid_grant"),
        INVALID_SCOPE("invalid_scope"),
        LOGIN_REQUIRED("login_required"),
        ACCESS_DENIED("access_denied"),
        UNAUTHORIZED_CLIENT("unauthorized_client"),
        UNSUPPORTED_GRANT("unsupported_grant_type"),
        UNSUPPORTED_RESPONSE_TYPE("unsupported_response_type"),
        INVALID_TOKEN("invalid_token"),
        // for other errors
        SERVER_ERROR("server_error");

        /**
         * The lowercase string used as the OAuth2 error code, which getValue returns. name() gives
         * the constant name instead, so UNSUPPORTED_GRANT yields "UNSUPPORTED_GRANT" there but
         * "unsupported_grant_type" here.
         */
        String value;

        private OAuth2ErrorType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Sorts an exception by its source (user, client or service) and by how often it is expected.
     * The subclasses here each hard-code one bucket rather than taking it from callers.
     */
    public enum ExceptionMetricType {
        USER_EXCEPTION_HIGH_VOLUME,
        USER_EXCEPTION_LOW_VOLUME,
        CLIENT_EXCEPTION_HIGH_VOLUME,
        CLIENT_EXCEPTION_LOW_VOLUME,
        CLIENT_EXCEPTION_UNACCOUNTED,
        SERVICE_EXCEPTION,
    }

    private final OAuth2ErrorType oAuth2ErrorType;
    private final ExceptionMetricType exceptionMetricType;

    protected OAuth2Exception(
            OAuth2ErrorType oAuth2ErrorType,
            ExceptionMetricType exceptionMetricType,
            String message,
            Throwable cause) {
        super(message, cause);
        this.oAuth2ErrorType = oAuth2ErrorType;
        this.exceptionMetricType = exceptionMetricType;
    }

    protected OAuth2Exception(
            OAuth2ErrorType oAuth2ErrorType,
            ExceptionMetricType exceptionMetricType,
            String message) {
        super(message);
        this.oAuth2ErrorType = oAuth2ErrorType;
        this.exceptionMetricType = exceptionMetricType;
    }

    public OAuth2ErrorType getOAuth2ErrorType() {
        return oAuth2ErrorType;
    }

    public ExceptionMetricType getExceptionMetricType() {
        return exceptionMetricType;
    }
}
