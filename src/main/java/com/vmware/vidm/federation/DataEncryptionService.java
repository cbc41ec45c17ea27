/*
 * Wraps the crypto operations for a tenant's strings. Each method builds a request media object,
 * sends it asynchronously and maps the response to its text field, turning any failure into a
 * logged DataEncryptionException.
 */
package com.vmware.vidm.federation;

import com.vmware.vidm.crypto.DecryptionRequestMedia;
import com.vmware.vidm.crypto.DecryptionResponseTextMedia;
import com.vmware.vidm.crypto.EncryptionRequestTextMedia;
import com.vmware.vidm.crypto.EncryptionResponseMedia;
import com.vmware.vidm.crypto.operations.CryptoOperations;

import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class DataEncryptionService {

    private static final Logger log = LoggerFactory.getLogger(DataEncryptionService.class);

    private final CryptoOperations cryptoOperations;

    @Autowired
    public DataEncryptionService(CryptoOperations cryptoOperations) {
        this.cryptoOperations = cryptoOperations;
    }

    /**
     * Resolves to the cipher text produced for the given tenant's plain text.
     */
    public CompletableFuture<String> encrypt(String tenantId, String plainText) {
        return cryptoOperations
                .encryptString(tenantId, new EncryptionRequestTextMedia().withPlainText(plainText))
                .thenApply(EncryptionResponseMedia::getCipherText)
                .exceptionally(e -> {
                    log.error("Failed to encrypt the secret:", e);
                    throw new DataEncryptionException(e);
                });
    }

    /**
     * Mirrors encrypt: it sends the cipher text and resolves to the decrypted plain text, with the
     * same failure wrapping.
     */
    public CompletableFuture<String> decrypt(String tenantId, String encryptedSecret) {
        return cryptoOperations.decryptString(tenantId, new DecryptionRequestMedia(encryptedSecret))
                .thenApply(DecryptionResponseTextMedia::getPlainText)
                .exceptionally(e -> {
                    log.error("Failed to decrypt the secret:", e);
                    throw new DataEncryptionException(e);
                });
    }
}
