package com.vmware.horizon.random;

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
     * A new, self-seeded generator. The DRBG algorithm is used where the JVM offers it.
     */
    public static SecureRandom getSecureRandomInstance() {
        try {
            return SecureRandom.getInstance("DRBG");
        } catch (NoSuchAlgorithmException e) {
            return new SecureRandom();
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
