package com.vmware.horizon.common.api.exception;

/**
 * A failure to report to the API caller: the HTTP status to answer with and the message key of the
 * localized error text. The message key is also the exception message.
 */
public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * HTTP status of the answer.
     */
    public enum HttpStatus {
        BAD_REQUEST(400);

        private final int code;

        HttpStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final HttpStatus httpStatus;
    private final String messageKey;

    public ServiceException(HttpStatus httpStatus, String messageKey) {
        super(messageKey);
        this.httpStatus = httpStatus;
        this.messageKey = messageKey;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
