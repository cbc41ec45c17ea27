/*
 * Builds the master key map from keystore records in the data store, deriving each version's AES
 * key with PBKDF2 from the record's password and Base64 salt. The same password and salt always
 * give the same key, so every node reading the same records loads identical keys. The service is
 * active only when broker.executing.env is CLOUD_CSP.
 */
package com.vmware.vidm.crypto.services;

import com.vmware.vidm.crypto.datastore.model.CryptoEncryptionKeystore;
import com.vmware.vidm.crypto.datastore.model.CryptoEncryptionKeystoreDataService;

import jakarta.annotation.Nonnull;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(value = "broker.executing.env",
        havingValue = "CLOUD_CSP",matchIfMissing = false)
public class CustomDeterministicMasterKeyService implements MasterKeyService {
    private static final Logger log = LoggerFactory.getLogger(CustomDeterministicMasterKeyService.class);
    private static final String SECRET_KEY_ALGORITHM = "AES";
    private static final String KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA256";
    private final CryptoEncryptionKeystoreDataService cryptoEncryptionKeystoreDataService;

    @Autowired
    public CustomDeterministicMasterKeyService(
            final CryptoEncryptionKeystoreDataService cryptoEncryptionKeystoreDataService) {
        this.cryptoEncryptionKeystoreDataService = cryptoEncryptionKeystoreDataService;
    }

    @Override
    @Nonnull
    public CompletableFuture<TreeMap<Integer, byte[]>> loadMasterKeys() {
        TreeMap<Integer, byte[]> masterKeys = new TreeMap<Integer, byte[]>();
        List<CryptoEncryptionKeystore> allEncryptionKeystore = cryptoEncryptionKeystoreDataService
                .getAllEncryptionKeystore();
        // With no records the map stays empty, which CryptoMasterKey.initialize then rejects.
        if (CollectionUtils.isNotEmpty(allEncryptionKeystore)) {
            allEncryptionKeystore.stream().forEach(keystore -> {
                try {
                    // The salt is stored Base64 encoded; invalid Base64 throws
                    // IllegalArgumentException, caught below.
                    byte[] salt = Base64.getDecoder().decode(keystore.getEncryptionSalt());
                    byte[] keyBytes = deriveKey(keystore.getEncryptionPassword(), salt);
                    byte[] encodedKey = new SecretKeySpec(keyBytes, SECRET_KEY_ALGORITHM).getEncoded();
                    // Records sharing a version overwrite each other, so the last one read wins.
                    masterKeys.put(keystore.getVersion(), encodedKey);
                } catch (Exception e) {
                    log.error("Error deriving the Key", e);
                    // One bad record aborts the whole load, and the exception escapes
                    // loadMasterKeys itself instead of coming back as a failed future.
                    throw new RuntimeException(e);
                }
            });
        }
        log.info("Total master keys found: {}", masterKeys.size());
        return CompletableFuture.completedFuture(masterKeys);
    }

    private byte[] deriveKey(String cryptoEncryptionKey, byte[] salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Changing the iteration count or key length changes every derived key, so data wrapped
        // under the earlier keys would no longer unwrap.
        int iterationCount = 10000;
        // 256 bits gives a 32-byte AES key.
        int keyLength = 256;
        SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM);
        PBEKeySpec keySpec = new PBEKeySpec(cryptoEncryptionKey.toCharArray(), salt, iterationCount, keyLength);
        return factory.generateSecret(keySpec).getEncoded();
    }
}
