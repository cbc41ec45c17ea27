package com.vmware.vidm.common.crypto.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Salted, iterated hashes (PBKDF2 with HMAC-SHA256) of secrets such as client secrets,
 * authorization codes and one-time tokens, so only the hash needs to be stored.
 * <p>
 * The salt is a random value followed by the identifier and the tenant id, so a hash verifies only
 * for the same identifier and tenant. The stored text is {@code iterations:salt:hash}, the salt
 * and hash Base64 encoded, so verification needs no other input than the identifier and tenant.
 */
public class SaltedHashUtil {

    private static final Logger log = LoggerFactory.getLogger(SaltedHashUtil.class);

    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int RANDOM_SALT_BYTES = 16;
    private static final int HASH_BITS = 256;
    private static final String SEPARATOR = ":";

    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Hashes the data with a fresh random salt bound to the identifier and tenant.
     *
     * @return the text to store, or null when the data is null or hashing failed
     */
    public String createSaltedHash(String data, String identifier, String tenantId, int iterationCount) {
        if (data == null || iterationCount < 1) {
            log.error("Cannot create a salted hash: {}", data == null ? "no data" : "invalid iteration count");
            return null;
        }
        try {
            final byte[] randomSalt = new byte[RANDOM_SALT_BYTES];
            secureRandom.nextBytes(randomSalt);
            final byte[] hash = hash(data, salt(randomSalt, identifier, tenantId), iterationCount);
            return iterationCount + SEPARATOR + Base64.getEncoder().encodeToString(randomSalt)
                    + SEPARATOR + Base64.getEncoder().encodeToString(hash);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            log.error("Failed to create a salted hash", e);
            return null;
        }
    }

    /**
     * Whether the data hashes, with the salt and iteration count kept in the stored hash and the
     * same identifier and tenant, to that stored hash. A missing or malformed stored hash never
     * matches.
     */
    public boolean verifyDataWithHash(String data, String saltedHash, String identifier, String tenantId) {
        if (data == null || StringUtils.isBlank(saltedHash)) {
            return false;
        }
        final String[] parts = saltedHash.split(SEPARATOR, -1);
        if (parts.length != 3) {
            log.warn("Stored salted hash has an unknown format");
            return false;
        }
        try {
            final int iterationCount = Integer.parseInt(parts[0]);
            final byte[] randomSalt = Base64.getDecoder().decode(parts[1]);
            final byte[] expected = Base64.getDecoder().decode(parts[2]);
            if (iterationCount < 1) {
                return false;
            }
            final byte[] actual = hash(data, salt(randomSalt, identifier, tenantId), iterationCount);
            // constant time comparison
            return MessageDigest.isEqual(expected, actual);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            log.warn("Failed to verify a salted hash: {}", e.toString());
            return false;
        }
    }

    /**
     * An iteration count of at least {@code minimum}, raised by a random amount below
     * {@code spread}, so hashes made at the same time do not share their cost parameter.
     */
    public int getIc(int minimum, int spread) {
        return spread > 0 ? minimum + secureRandom.nextInt(spread) : minimum;
    }

    private static byte[] salt(byte[] randomSalt, String identifier, String tenantId) {
        final byte[] bound = (StringUtils.defaultString(identifier) + SEPARATOR + StringUtils.defaultString(tenantId))
                .getBytes(StandardCharsets.UTF_8);
        final byte[] salt = new byte[randomSalt.length + bound.length];
        System.arraycopy(randomSalt, 0, salt, 0, randomSalt.length);
        System.arraycopy(bound, 0, salt, randomSalt.length, bound.length);
        return salt;
    }

    private static byte[] hash(String data, byte[] salt, int iterationCount) throws GeneralSecurityException {
        final KeySpec spec = new PBEKeySpec(data.toCharArray(), salt, iterationCount, HASH_BITS);
        return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
    }
}
