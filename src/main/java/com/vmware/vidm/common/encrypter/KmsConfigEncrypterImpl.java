/*
 * Decrypts Base64-encoded configuration values through an AWS KMS client that the constructor
 * builds once. The client uses either the given region or the region the process detects it runs
 * in. Decryption sends the decoded ciphertext to KMS and reads the returned plaintext as UTF-8.
 * Encryption is not supported and throws. Tests can swap the client through the package-private
 * getter and setter.
 */
package com.vmware.vidm.common.encrypter;

import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kms.AWSKMS;
import com.amazonaws.services.kms.AWSKMSClientBuilder;
import com.amazonaws.services.kms.model.DecryptRequest;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.horizon.api.ConfigEncrypter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KmsConfigEncrypterImpl implements ConfigEncrypter {
    private static final Logger log = LoggerFactory.getLogger(KmsConfigEncrypterImpl.class);

    private AWSKMS awskmsClient;

    /**
     * An empty optional triggers region detection, which throws when no region is found, so
     * construction fails instead of building a client without a region.
     */
    public KmsConfigEncrypterImpl(Optional<String> regionOptional) {
        String region = regionOptional.orElseGet(this::getCurrentRegion);
        log.debug("Region of KMS key is {}", region);
        awskmsClient = AWSKMSClientBuilder.standard()
                .withCredentials(new DefaultAWSCredentialsProviderChain())
                .withRegion(region).build();
        log.info("Successfully initialized KMS config encrypter.");
    }

    @Override
    public String decrypt(@Nullable String encryptedValue) {
        // Null passes straight through without a call to KMS.
        if (encryptedValue == null) {
            return null;
        }
        DecryptRequest decryptReq = new DecryptRequest().withCiphertextBlob(
                ByteBuffer.wrap(Base64.decodeBase64(encryptedValue)));
        return new String(awskmsClient.decrypt(decryptReq).getPlaintext().array(), StandardCharsets.UTF_8);
    }

    @Override
    @Nullable
    public String encrypt(@Nonnull String data) {
        // Both encrypt overloads throw, so this class can only read values that were encrypted
        // elsewhere.
        throw new UnsupportedOperationException();
    }

    @Override
    @Nullable
    public String encrypt(byte[] data) {
        throw new UnsupportedOperationException();
    }

    @VisibleForTesting
    AWSKMS getAwskmsClient() {
        return awskmsClient;
    }

    @VisibleForTesting
    void setAwskmsClient(AWSKMS client) {
        awskmsClient = client;
    }

    private String getCurrentRegion() {
        Region currentRegion = Regions.getCurrentRegion();
        // A null region here makes the constructor fail with the exception below.
        if (currentRegion != null) {
            return currentRegion.getName();
        } else {
            throw new RuntimeException("Region cannot be identified.");
        }
    }
}
