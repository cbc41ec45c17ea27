package com.vmware.horizon.random;

import com.vmware.horizon.security.SecurityProviderHelper;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Random values for secrets and tokens.
 */
public final class SecureRandomUtils {

    /**
     * Characters of generated tokens: letters and digits, safe in URLs, headers and form values.
     */
    private static final char[] TOKEN_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    private static final SecureRandom SHARED = getSecureRandomInstance();

    private SecureRandomUtils() {
    }

    /**
     * A new, self-seeded generator: the default DRBG of the JCE provider in use, so that it is
     * accepted in FIPS approved-only mode, else the JVM's DRBG.
     */
    public static SecureRandom getSecureRandomInstance() {
        try {
            return SecureRandom.getInstance("DEFAULT", SecurityProviderHelper.getJceProvider());
        } catch (NoSuchAlgorithmException e) {
            try {
                return SecureRandom.getInstance("DRBG");
            } catch (NoSuchAlgorithmException e2) {
                return new SecureRandom();
            }
        }
    }

    /**
     * A random token of the given number of letters and digits.
     */
    public static String generateSecurityToken(int length) {
        char[] token = new char[length];
        for (int i = 0; i < length; i++) {
            token[i] = TOKEN_CHARS[SHARED.nextInt(TOKEN_CHARS.length)];
        }
        return new String(token);
    }
}
