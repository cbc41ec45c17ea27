/*
 * Fluent holder for an adapter error written to the outbound audit, with message, retry flag and
 * HTTP code. getLoggableErrorMessage prefixes the code and caps the result to the audit's size
 * limit.
 */
package com.vmware.vidm.usergroup.provisioning.model;

import org.apache.commons.lang3.StringUtils;

/**
 * Encapsulation of errors that occur in adapters which need to be logged to the outbound audit event
 */
public class PublishingError {
    /**
     * Maximum message size that can be placed in the outbound audit.
     */
    public static final int MAX_ERROR_MESSAGE_SIZE = 4000;
    /**
     * Boxed constant unboxed into the int field below; -1 means no HTTP status.
     */
    public static final Integer NO_HTTP_STATUS_CODE = -1;

    private String errorMessage;
    /**
     * Boxed, so it stays null when withRetryable is never called; it is package-visible.
     */
    Boolean retryable;
    int httpErrorCode = NO_HTTP_STATUS_CODE;

    public String getErrorMessage() {
        return errorMessage;
    }

    public Boolean getRetryable() {
        return retryable;
    }

    public int getHttpErrorCode() {
        return httpErrorCode;
    }

    public PublishingError withErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public PublishingError withRetryable(Boolean isRetryable) {
        this.retryable = isRetryable;
        return this;
    }

    public PublishingError withHttpErrorCode(int httpErrorCode) {
        this.httpErrorCode = httpErrorCode;
        return this;
    }

    public String getLoggableErrorMessage() {
        // For example, code 500 and message "timeout" give "[500] timeout"; with no code set it
        // gives "[-1] timeout", and a null message becomes "null".
        String constructedErrorMessage = String.format("[%d] %s", getHttpErrorCode(), getErrorMessage());
        // Keeps the first 4000 characters, the bracketed code prefix included.
        return StringUtils.truncate(constructedErrorMessage, MAX_ERROR_MESSAGE_SIZE);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PublishingError{");
        sb.append("errorMessage='").append(errorMessage).append('\'');
        sb.append(", retryable=").append(retryable);
        sb.append(", httpErrorCode=").append(httpErrorCode);
        sb.append('}');
        return sb.toString();
    }
}
