package com.vmware.vidm.token.utils;

import com.vmware.vidm.token.exception.InvalidOtaTokenException;
import com.vmware.vidm.token.model.OneTimeAccessToken;

import jakarta.annotation.Nonnull;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.codec.binary.Base64;

/**
 * Util class for one-time access token stuff.
 * <p>
 * An encoded token is the 16-byte token id followed by the 32-byte secret.
 */
@ParametersAreNonnullByDefault
public class OneTimeAccessTokenUtil {
    public static final String VIDM_SERVICE = "vidm";

    private OneTimeAccessTokenUtil() {
    }

    /**
     * Decode base64-encoded string into one-time access token.
     *
     * @param token Base64-encoded string
     * @return Decoded One-time access token
     */
    @Nonnull
    public static OneTimeAccessToken fromString(final String token)
            throws InvalidOtaTokenException {
        // decodeBase64 accepts both the URL-safe and the standard alphabet.
        final byte[] bytes = Base64.decodeBase64(token.getBytes(StandardCharsets.UTF_8));
        final ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);

        final UUID tokenId;
        final String secret;
        // At least 48 decoded bytes are required; fewer throw underflow, which is reported as an
        // invalid token. Bytes after the 48th are ignored.
        try {
            // The most significant half is read first, matching the write order in toString.
            tokenId = new UUID(byteBuffer.getLong(), byteBuffer.getLong());
            byte[] secretBytes = new byte[32];
            byteBuffer.get(secretBytes);
            secret = new String(secretBytes, StandardCharsets.UTF_8);
        } catch (BufferUnderflowException e) {
            throw InvalidOtaTokenException.withInvalidOtaValue(e);
        }
        return new OneTimeAccessToken(tokenId, secret);
    }

    /**
     * Encode one-time access token into base64 string.
     *
     * @param oneTimeAccessToken One-time access token to encode
     * @return Encoded base64 string
     */
    @Nonnull
    public static String toString(final OneTimeAccessToken oneTimeAccessToken) {
        // The secret must encode to exactly 32 UTF-8 bytes to fill the 48-byte buffer. Any more
        // overflow it.
        final UUID tokenId = oneTimeAccessToken.getTokenId();
        final ByteBuffer byteBuffer = ByteBuffer.allocate(48)
                .putLong(tokenId.getMostSignificantBits())
                .putLong(tokenId.getLeastSignificantBits())
                .put(oneTimeAccessToken.getSecret().getBytes(StandardCharsets.UTF_8));
        // 48 bytes encode to 64 characters with no padding.
        return Base64.encodeBase64URLSafeString(byteBuffer.array());
    }
}
