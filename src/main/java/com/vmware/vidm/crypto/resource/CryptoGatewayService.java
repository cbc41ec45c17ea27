/*
 * Encrypts and decrypts text for a tenant by running SymmetricCryptoService calls on the injected
 * executor and returning futures. Each call passes a fresh context map holding the tenant id under
 * "tenantId". Null or empty input short-circuits to an already completed future carrying the input
 * unchanged. Failures are logged with only the input length and rethrown wrapped in
 * CryptoOperationsException.
 */
package com.vmware.vidm.crypto.resource;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.crypto.ICryptoGatewayService;
import com.vmware.vidm.crypto.resource.exceptions.CryptoOperationsException;
import com.vmware.vidm.crypto.services.SymmetricCryptoService;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CryptoGatewayService implements ICryptoGatewayService{

    private static final Logger log = LoggerFactory.getLogger(CryptoGatewayService.class);

    private final SymmetricCryptoService symmetricCryptoService;
    private final ContextPassingExecutor executor;

    public CryptoGatewayService(SymmetricCryptoService symmetricCryptoService,
                                @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        this.symmetricCryptoService = symmetricCryptoService;
        this.executor = executor;
    }

    @Override
    public CompletableFuture<String> encryptText(String tenantId, String plainText){

        if(StringUtils.isEmpty(plainText)) // Return the same value as is if the input parameter is null or empty
            return CompletableFuture.completedFuture(plainText);
        log.debug("Encrypting plaintext");
        Map<String, String> encryptionContext = new HashMap<>();
        encryptionContext.put("tenantId", tenantId);

        // The plaintext is encoded as UTF-8 bytes and encrypted on the
        // businessOperationsExecutorUgs executor, not on the caller's thread.
        return CompletableFuture.supplyAsync(
                () -> symmetricCryptoService.encrypt(plainText.getBytes(StandardCharsets.UTF_8), encryptionContext),
                executor
        ).exceptionally(ex -> {
            // Only the length is logged, which keeps the plaintext out of the log line.
            log.error("Failed to encrypt plaintext of size {}", plainText.length());
            // Throwing inside exceptionally makes the returned future fail with this wrapper. Here
            // ex is the CompletionException that supplyAsync wrapped around the service's
            // exception.
            throw new CryptoOperationsException(ex); // Ensures rethrowing unchecked exception
        });
    }

    @Override
    public CompletableFuture<String> decryptText(String tenantId, String encryptedCipherText) {

        if (StringUtils.isEmpty(encryptedCipherText)) // Return the same value as is if the input parameter is null or empty
            return CompletableFuture.completedFuture(encryptedCipherText);

        log.debug("Decrypting ciphertext");


        Map<String, String> decryptionContext = new HashMap<>();
        decryptionContext.put("tenantId", tenantId);

        // The ciphertext string goes to the service as is, with no byte conversion, and the
        // service returns the decrypted String.
        return CompletableFuture.supplyAsync(
                () -> symmetricCryptoService.decrypt(encryptedCipherText, decryptionContext),
                executor
        ).exceptionally(ex -> {
            log.error("Failed to decrypt ciphertext of length {}", encryptedCipherText.length());
            throw new CryptoOperationsException(ex); // Ensures rethrowing unchecked exception
        });
    }
}
