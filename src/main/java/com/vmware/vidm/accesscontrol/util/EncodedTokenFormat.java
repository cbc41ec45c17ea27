/*
 * Packs a UUID, a code and an optional generation time into one URL-safe Base64 token, and parses
 * such tokens back. The plain form is uuid#code or uuid#code#generatedAt, encoded as UTF-8 before
 * Base64. decodeEncodedToken rebuilds an instance from that form and throws TokenFormatException
 * when any part does not fit.
 */
package com.vmware.vidm.accesscontrol.util;

import com.google.common.base.Splitter;
import com.vmware.vidm.accesscontrol.exceptions.TokenFormatException;

import jakarta.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncodedTokenFormat {

    private static final Logger log = LoggerFactory.getLogger(EncodedTokenFormat.class);
    public static final String SEPARATOR = "#";

    UUID uuid;
    String code;
    /**
     * Null when built with the two-argument constructor, in which case the token carries only two
     * parts.
     */
    Long generatedAt;

    public EncodedTokenFormat(final UUID uuid, final String code) {
        this.uuid = uuid;
        this.code = code;
        this.generatedAt = null;
    }

    public EncodedTokenFormat(final UUID uuid, final String code, final long generatedAt) {
        this.uuid = uuid;
        this.code = code;
        this.generatedAt = generatedAt;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getCode() {
        return this.code;
    }

    @Nullable
    public Long getGeneratedAt() {
        return this.generatedAt;
    }

    /**
     * This method is used for token creations
     */
    public String generateEncodedToken() {
        final StringBuilder formattedCode = new StringBuilder();
        formattedCode.append(uuid.toString())
                     .append(SEPARATOR)
                     .append(code);
        if (generatedAt != null) {
            formattedCode.append(SEPARATOR)
                         .append(generatedAt);
        }
        // URL-safe Base64 uses no padding, '+' or '/', so the token can go into a URL as it is.
        return Base64.encodeBase64URLSafeString(formattedCode.toString()
                                                             .getBytes(StandardCharsets.UTF_8));
    }

    public static EncodedTokenFormat decodeEncodedToken(final String encodedToken){
        final String decodedAuthCode = new String(Base64.decodeBase64(encodedToken), StandardCharsets.UTF_8);
        // Yields at most three parts, and the third keeps any remaining '#'; parts are trimmed and
        // empty ones dropped, so "u##c" gives two parts.
        final List<String> tokenParts = Splitter.on(SEPARATOR)
                                                .trimResults()
                                                .limit(3)
                                                .omitEmptyStrings()
                                                .splitToList(decodedAuthCode);

        if (tokenParts.isEmpty()) {
            log.warn("Received invalid token.");
            throw TokenFormatException.invalidFormat();
        }
        UUID uuid;
        try {
            uuid = UUID.fromString(tokenParts.get(0));
        } catch (IllegalArgumentException e) {
            log.warn("Received invalid token.");
            throw TokenFormatException.invalidFormat();
        }
        // Two parts give a token without a time. A code containing '#' does not survive a round
        // trip: "u#a#b" puts "b" in the time slot, which fails to parse.
        if (tokenParts.size() == 2){
            return new EncodedTokenFormat(uuid, tokenParts.get(1));
        } else if (tokenParts.size() == 3){
            try {
                final Long generatedTime = Long.valueOf(tokenParts.get(2));
                return new EncodedTokenFormat(uuid, tokenParts.get(1), generatedTime);
            } catch (NumberFormatException ex){
                log.warn("Received invalid token, uuid : {}.", uuid);
                log.warn("Exception encountered: ", ex);
                throw TokenFormatException.invalidFormat();
            }
        } else {
            // Only a single part, that is a UUID with no code, can reach this branch, since the
            // splitter limit caps the list at three.
            log.warn("Received bad format for the code:{}", encodedToken);
            throw TokenFormatException.invalidFormat();
        }
    }
}
