/*
 * Formattable exception for a duplicate user during just-in-time creation. Besides its fixed
 * message key, it carries a readable error message.
 */
package com.vmware.vidm.federation.login;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class JitDuplicateUserException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "jit.error.duplicate.user";
    public static final String DEFAULT_ERROR_MESSAGE = "Duplicate JIT user found during creation";
    /**
     * The no-argument constructor sets this to DEFAULT_ERROR_MESSAGE; the other constructor stores
     * the caller's text from a response and keeps the cause.
     */
    private final String errorMessage;
    public JitDuplicateUserException() {
        super(MESSAGE_KEY);
        this.errorMessage = DEFAULT_ERROR_MESSAGE;
    }

    public JitDuplicateUserException(final String errorMessageFromResponse, final Throwable throwable) {
        super(MESSAGE_KEY, throwable);
        this.errorMessage = errorMessageFromResponse;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
