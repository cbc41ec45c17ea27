/*
 * Declares asynchronous generation and consumption of OTA tokens, plus default helpers that
 * implementations share: a random token sized by ACSServiceConstants.OTA_SIZE, UTC-based expiry
 * timestamps with a matching expiry check, and a static hash that stores a token as SHA-256
 * encoded in URL-safe Base64 without padding.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.horizon.random.SecureRandomUtils;
import com.vmware.vidm.accesscontrol.exceptions.BootstrapOTAException;
import com.vmware.vidm.accesscontrol.model.OTA;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.codec.binary.Base64;

public interface BootstrapOtaCacheService {

    CompletableFuture<String> generateOTA();

    CompletableFuture<Void> consumeOTA(String token);

    default String generateOtaToken() {
        return SecureRandomUtils.generateSecurityToken(ACSServiceConstants.OTA_SIZE);
    }

    default LocalDateTime plusSecondsFromUTC(Integer seconds) {
        return LocalDateTime.now(Clock.systemUTC()).plusSeconds(seconds);
    }

    default boolean isExpired(OTA fetchedOta) {
        // The check uses strict isAfter, so an OTA whose expiration equals the current UTC time
        // still counts as valid.
        return LocalDateTime.now(Clock.systemUTC()).isAfter(fetchedOta.getExpiration());
    }

    static String generateHashForOta(final String otaToken) {
        final byte[] hashBytes;
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            hashBytes = md.digest(otaToken.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // A JVM without SHA-256 surfaces as an OTA operation failure instead of a checked
            // exception.
            throw BootstrapOTAException.otaOperationFailed();
        }
        return Base64.encodeBase64URLSafeString(hashBytes);
    }


}
