/*
 * Acts as a custom master key for the AWS Encryption SDK, wrapping and unwrapping per-message data
 * keys with AES-GCM under versioned master keys that a MasterKeyService supplies once at startup.
 * Wrapping always uses the highest loaded version and stores that version, followed by the IV, in
 * the provider information. Unwrapping reads the version back, so data wrapped under an older key
 * still opens after a newer version is added. The encryption context is fed in as additional
 * authenticated data on both sides, so a context that differs from the one used at wrap time makes
 * unwrapping fail.
 */
package com.vmware.vidm.crypto.services;

import com.amazonaws.encryptionsdk.CryptoAlgorithm;
import com.amazonaws.encryptionsdk.DataKey;
import com.amazonaws.encryptionsdk.EncryptedDataKey;
import com.amazonaws.encryptionsdk.MasterKey;
import com.amazonaws.encryptionsdk.exception.AwsCryptoException;
import com.amazonaws.encryptionsdk.exception.CannotUnwrapDataKeyException;
import com.amazonaws.encryptionsdk.internal.EncryptionContextSerializer;
import com.vmware.horizon.random.SecureRandomUtils;
import com.vmware.horizon.security.SecurityProviderHelper;
import com.vmware.vidm.common.async.CompletableFutures;

import jakarta.annotation.PostConstruct;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CryptoMasterKey extends MasterKey<CryptoMasterKey> {
    private static final Logger logger = LoggerFactory.getLogger(CryptoMasterKey.class);
    private static final String KEY_ENCRYPTION_ALGORITHM = "AES/GCM/NoPadding";
    private final Provider provider = SecurityProviderHelper.getJceProvider();
    private final SecureRandom srand = SecureRandomUtils.getSecureRandomInstance();
    /**
     * Raw master key bytes by version, kept sorted so the last entry is the newest.
     */
    private final TreeMap<Integer, byte[]> masterKeys = new TreeMap<Integer, byte[]>();
    /**
     * Highest version in masterKeys, set by initialize; encryptRawKey wraps under it and writes it
     * into the provider information.
     */
    private Integer currentMasterKeyVersion;

    @Autowired
    MasterKeyService masterKeyService;

    @PostConstruct
    public void initialize() {
        // Clearing before putAll makes a repeat call replace the key set rather than merge with
        // it.
        masterKeys.clear();
        // Blocks startup until the service's key map is available.
        masterKeys.putAll(CompletableFutures.block(masterKeyService.loadMasterKeys()));
        // lastKey throws NoSuchElementException on an empty map, so startup fails when no master
        // key was loaded; versions {1, 2, 5} make 5 current.
        currentMasterKeyVersion = masterKeys.lastKey();
        logger.info("successfully loaded master key(s). Current version of key is {} "
        ,currentMasterKeyVersion);
    }

    @Override
    public String getProviderId() {
        // decryptDataKey compares this id with each encrypted data key's provider id and does not
        // open keys stored under any other id.
        return "CP";
    }

    @Override
    public String getKeyId() {
        // Reports the current version as text, e.g. "5".
        return String.valueOf(currentMasterKeyVersion);
    }

    @Override
    public DataKey<CryptoMasterKey> generateDataKey(CryptoAlgorithm algorithm, Map<String, String> encryptionContext) {
        // Draws a fresh random data key of the suite's length, e.g. 32 bytes for a 256-bit AES
        // suite, then wraps it.
        byte[] rawKey = new byte[algorithm.getDataKeyLength()];
        srand.nextBytes(rawKey);
        SecretKeySpec key = new SecretKeySpec(rawKey, algorithm.getDataKeyAlgo());
        return encryptRawKey(key, rawKey, encryptionContext);
    }

    protected DataKey<CryptoMasterKey> encryptRawKey(final SecretKey key,
            final byte[] rawKey,
            final Map<String, String> encryptionContext) {
        try {
            final Cipher cipher = Cipher.getInstance(KEY_ENCRYPTION_ALGORITHM, provider);
            // For AES this gives 16 bytes; the IV is random for each wrap and is stored beside the
            // version so unwrapping can rebuild it.
            final byte[] iv = new byte[cipher.getBlockSize()];
            srand.nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, getLatestMasterKey(), new IvParameterSpec(iv), srand);

            // The serialized context is bound as AAD, so decryptDataKey must serialize the same
            // map to the same bytes or the GCM tag check fails.
            final byte[] aad = EncryptionContextSerializer.serialize(encryptionContext);
            cipher.updateAAD(aad);

            final byte[] encryptedKey = cipher.doFinal(rawKey);

            // Provider information is a 4-byte big-endian version followed by the IV; version 5
            // with a 16-byte IV gives 20 bytes starting 00 00 00 05.
            final byte[] provInfo = ByteBuffer
                    .allocate(Integer.BYTES + iv.length)
                    .putInt(currentMasterKeyVersion)
                    .put(iv)
                    .array();
            return new DataKey<>(key, encryptedKey, provInfo, this);
        } catch (GeneralSecurityException gsex) {
            logger.error("Couldn't encrypt the rawKey");
            throw new AwsCryptoException(gsex);
        }
    }





    @Override
    public DataKey<CryptoMasterKey> encryptDataKey(CryptoAlgorithm algorithm,
            Map<String, String> encryptionContext,
            DataKey<?> dataKey) {
        // Re-wraps a data key produced elsewhere under the current master key, keeping the same
        // plain key.
        final SecretKey key = dataKey.getKey();
        // Only RAW-format keys expose their plain bytes through getEncoded for wrapping.
        if (!key.getFormat().equals("RAW")) {
            throw new IllegalArgumentException(
                "Can only re-encrypt data keys which are in RAW format, not " + dataKey.getKey().getFormat());
        }
        if (!key.getAlgorithm().equalsIgnoreCase(algorithm.getDataKeyAlgo())) {
            throw new IllegalArgumentException("Incorrect key algorithm. Expected " + key.getAlgorithm() + " but got "
                + algorithm.getKeyAlgo());
        }

        final byte[] rawKey = key.getEncoded();
        final DataKey<CryptoMasterKey> result = encryptRawKey(key, rawKey, encryptionContext);
        // Wipes the encoded bytes once they are wrapped so the plain key material does not linger
        // in this array.
        Arrays.fill(rawKey, (byte) 0);

        return result;
    }

    @Override
    public DataKey<CryptoMasterKey> decryptDataKey(CryptoAlgorithm algorithm,
            Collection<? extends EncryptedDataKey> encryptedDataKeys,
            Map<String, String> encryptionContext) throws AwsCryptoException {
        // Only the first encrypted data key is tried; an empty collection throws
        // NoSuchElementException here, outside the try.
        EncryptedDataKey edk = encryptedDataKeys.iterator().next();
        try {
            if (edk.getProviderId().equals(getProviderId())) {
                // Reads the leading 4-byte version written by encryptRawKey to pick the matching
                // master key.
                int keyVersion = ByteBuffer.wrap(edk.getProviderInformation()).getInt();
                DataKey<CryptoMasterKey> result = actualDecrypt(masterKeys.get(keyVersion), algorithm, edk,
                        encryptionContext);
                if (result != null) {
                    return result;
                }
            }
        } catch (Exception ex) {
            // A missing version (null key bytes are rejected by SecretKeySpec), a GCM tag mismatch
            // or any other error becomes this exception, with the cause kept.
            throw new CannotUnwrapDataKeyException("Unable to decrypt any data keys", ex);
        }
        // Reached when the provider id is foreign or actualDecrypt returned null.
        throw new CannotUnwrapDataKeyException("Unable to decrypt any data keys");
    }

    protected DataKey<CryptoMasterKey> actualDecrypt(final byte[] key, final CryptoAlgorithm algorithm,
            final EncryptedDataKey edk, final Map<String, String> encryptionContext) throws GeneralSecurityException {
        // Everything after the 4-byte version is the IV.
        byte[] iv = Arrays.copyOfRange(edk.getProviderInformation(), Integer.BYTES,
                edk.getProviderInformation().length);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        final Cipher cipher = Cipher.getInstance(KEY_ENCRYPTION_ALGORITHM, provider);

        SecretKey secret = new SecretKeySpec(key, "AES");
        cipher.init(Cipher.DECRYPT_MODE, secret, ivSpec, srand);

        final byte[] aad = EncryptionContextSerializer.serialize(encryptionContext);
        cipher.updateAAD(aad);

        // doFinal checks the GCM tag over ciphertext and AAD and throws AEADBadTagException when
        // the key, IV or context differs.
        final byte[] rawKey = cipher.doFinal(edk.getEncryptedDataKey());

        // A key of the wrong length for the suite yields null, which decryptDataKey turns into a
        // failure.
        if (rawKey.length != algorithm.getDataKeyLength()) {
            return null;
        }
        // The returned DataKey keeps the encrypted bytes and provider information as stored.
        return new DataKey<>(new SecretKeySpec(rawKey, algorithm.getDataKeyAlgo()), edk.getEncryptedDataKey(),
                edk.getProviderInformation(), this);
    }

    private Key getLatestMasterKey() {
        // Rebuilt on each wrap from the current version's bytes.
        return new SecretKeySpec(masterKeys.get(currentMasterKeyVersion),"AES");
    }



}
