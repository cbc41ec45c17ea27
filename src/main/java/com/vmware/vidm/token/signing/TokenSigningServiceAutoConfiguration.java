/*
 * Registers a Spring bean that signs token content with the tenant's JWT key container through the
 * crypto operations service. The returned lambda turns the content's UTF-8 bytes into standard
 * Base64, requests an SHA256withRSA signature, and maps the signature response to its Base64 data.
 * The mapping runs on the qualified context-passing executor, not on the thread that completed the
 * crypto future.
 */
package com.vmware.vidm.token.signing;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.crypto.KeyContainerType;
import com.vmware.vidm.crypto.SignatureRequestMedia;
import com.vmware.vidm.crypto.SignatureResponseMedia;
import com.vmware.vidm.crypto.operations.CryptoOperations;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TokenSigningServiceAutoConfiguration {
    private final Logger log = LoggerFactory.getLogger(TokenSigningServiceAutoConfiguration.class);

    private static final String DEFAULT_SIGNATURE_ALGORITHM = "SHA256withRSA";

    @Bean
    public TokenSigningService signJwtToken(final CryptoOperations cryptoOperations,
                                            final @Qualifier("businessOperationsExecutorToken") ContextPassingExecutor executor) {
        log.info("Using crypto service to sign token");

        // The content is encoded on the calling thread before sign is invoked, so a null content
        // fails right away with a NullPointerException instead of failing inside the future.
        return (tenant, contentToBeSigned) ->
                cryptoOperations
                        .sign(tenant,
                                KeyContainerType.JWT,
                                new SignatureRequestMedia(
                                        Base64.getEncoder().encodeToString(contentToBeSigned.getBytes(StandardCharsets.UTF_8))),
                                DEFAULT_SIGNATURE_ALGORITHM)
                        .thenApplyAsync(SignatureResponseMedia::getB64Data,
                                executor);
    }
}
