/*
 * Plain unchecked exception whose message is the TOKEN_FORMAT_INVALID key itself and is obtained
 * through invalidFormat. The protected constructor lets subclasses pass other messages.
 */
package com.vmware.vidm.accesscontrol.exceptions;

public class TokenFormatException extends RuntimeException {
    public static final String TOKEN_FORMAT_INVALID = "token.format.invalid";

    protected TokenFormatException(String message) {
        super(message);
    }

    public static TokenFormatException invalidFormat() {
        return new TokenFormatException(TOKEN_FORMAT_INVALID);
    }
}
