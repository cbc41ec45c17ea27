/*
 * Unchecked exception for a failed jit user save that carries an error code and a localized
 * message, while getMessage always returns the fixed ERROR_MESSAGE.
 */
package com.vmware.vidm.federation.user;

import com.vmware.vidm.common.media.Errors;

import org.apache.commons.collections.CollectionUtils;

public class JitUserSavingException extends RuntimeException {
    public static final String ERROR_MESSAGE = "Failed to save jit user";
    
    private final String code;

    private final String localizedMessage;

    private JitUserSavingException(String code, String localizedMessage) {
        super(ERROR_MESSAGE);
        this.code = code;
        this.localizedMessage = localizedMessage;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String getLocalizedMessage() {
        return localizedMessage;
    }

    /**
     * Keeps only the first error's code and message. A null or empty error list falls back to
     * withDefaultErrors, where both the code and the localized message equal ERROR_MESSAGE.
     */
    public static JitUserSavingException withErrors(Errors errors) {
        if (CollectionUtils.isEmpty(errors.getErrors())) {
            return withDefaultErrors();
        }

        return new JitUserSavingException(
            errors.getErrors().get(0).getCode(), errors.getErrors().get(0).getMessage()
        );
    }

    public static JitUserSavingException withDefaultErrors() {
        return new JitUserSavingException(ERROR_MESSAGE, ERROR_MESSAGE);
    }
}
