/*
 * Holds message keys for invalid-token errors; the private constructor keeps the class from being
 * instantiated anywhere else.
 */
package com.vmware.vidm.accesscontrol;

public class MessageConstants {
    public static final String INVALID_TOKEN_LENGTH_OR_ALLOWED_CHARS = "invalid.token.length.or.allowed.chars";
    public static final String TOKEN_REVOCATION_INVALID_TOKEN_HINT = "token.revocation.invalid.token.hint";

    private MessageConstants() {}
}
