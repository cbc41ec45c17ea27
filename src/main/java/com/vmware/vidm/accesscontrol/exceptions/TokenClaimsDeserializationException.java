/*
 * Formattable exception with a single fixed key and no constructor for a cause, so no underlying
 * error is attached.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 *
 *  exception thrown when error occurred deserializing token claims.
 *
 */
public class TokenClaimsDeserializationException extends  FormattableRuntimeException {

    public static final String KEY_NAME = "token.claims.deserialization.failed";

    public TokenClaimsDeserializationException() {
        super(KEY_NAME);
    }
}
