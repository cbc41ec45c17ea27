/*
 * Runtime exception reporting that a token already exists, with the duplicate token attached as a
 * message parameter.
 */
package com.vmware.vidm.token.exception;

import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

public class DuplicateTokenException extends MultiFormattableRuntimeException {

    private static final long serialVersionUID = -1756511085330128921L;

    public static final String KEY_TOKEN_EXISTS = "token.already.exists";
    public static final String PARAM_TOKEN = "token";

    /**
     * Instance builder: it wraps the token.already.exists key and the token parameter in a
     * FormattableImpl, passes that to withFormatable and casts the result back to this type.
     */
    public DuplicateTokenException withDuplicateToken(String duplicateToken) {
        return (DuplicateTokenException) withFormatable(
                new FormattableImpl(KEY_TOKEN_EXISTS).addParameter(PARAM_TOKEN, duplicateToken));
    }
}
