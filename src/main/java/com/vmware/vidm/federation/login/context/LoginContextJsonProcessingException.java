package com.vmware.vidm.federation.login.context;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Exception thrown when the login context is unable to be converted to and from JSON
 *
 */
public class LoginContextJsonProcessingException extends FormattableRuntimeException {
    /**
     * Parameter name under which the login context id is attached to the exception.
     */
    public static final String PARAM_LOGIN_CONTEXT_ID = "loginContextId";

    public LoginContextJsonProcessingException(String key) {
        super(key);
    }

    /**
     * Build this exception from the error message, adding the login context id as a parameter
     */
    public static LoginContextJsonProcessingException withLoginContextIdAndErrorMessage(final String loginContextId,
                                                                                        final String errorMessage) {
        // The cast assumes addParameter returns this same instance. Any other type would raise
        // ClassCastException.
        return (LoginContextJsonProcessingException) new LoginContextJsonProcessingException(errorMessage)
                .addParameter(PARAM_LOGIN_CONTEXT_ID, loginContextId);
    }
}
