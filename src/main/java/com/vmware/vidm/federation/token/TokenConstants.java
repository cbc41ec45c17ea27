package com.vmware.vidm.federation.token;

/**
 * Shared token constants; the private constructor blocks instantiation.
 */
public class TokenConstants {
    // prevent instantiation.
    private TokenConstants() {
    }

    public static final String USER_PRINCIPAL_TYPE = "USER";
}
