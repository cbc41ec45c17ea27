/*
 * Defines the record a key store keeps for each key of a container, with getters and setters for
 * the backing entity and with-methods that change it and return it, so a record can be filled in
 * one chain. Id and status are held as strings; withId and withKeyStatus turn a UUID or KeyStatus
 * into that form and pass null through.
 */
package com.vmware.vidm.crypto.datastore.model;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * Stored key material of a key container. The with-methods change this instance and return it.
 */
public interface CryptoKeys {

    String getId();

    void setId(String id);

    String getKeyContainer();

    void setKeyContainer(String keyContainer);

    String getAlgorithmId();

    void setAlgorithmId(String algorithmId);

    String getPublicKey();

    void setPublicKey(String publicKey);

    String getEncryptedKey();

    void setEncryptedKey(String encryptedKey);

    String getKeyStatus();

    void setKeyStatus(String keyStatus);

    Long getTimestamp();

    void setTimestamp(Long timestamp);

    String getCertName();

    void setCertName(String certName);

    String getKeyType();

    void setKeyType(String keyType);

    String getKid();

    void setKid(String kid);

    LocalDateTime getExpiredAt();

    void setExpiredAt(LocalDateTime expiredAt);

    /**
     * A null UUID clears the id instead of throwing.
     */
    default CryptoKeys withId(UUID id) {
        setId(id == null ? null : id.toString());
        return this;
    }

    default CryptoKeys withKeyContainer(String keyContainer) {
        setKeyContainer(keyContainer);
        return this;
    }

    default CryptoKeys withAlgorithmId(String algorithmId) {
        setAlgorithmId(algorithmId);
        return this;
    }

    default CryptoKeys withPublicKey(String publicKey) {
        setPublicKey(publicKey);
        return this;
    }

    default CryptoKeys withEncryptedKey(String encryptedKey) {
        setEncryptedKey(encryptedKey);
        return this;
    }

    /**
     * Stores the enum's getStatus string rather than its constant name; null clears the status.
     */
    default CryptoKeys withKeyStatus(KeyStatus keyStatus) {
        setKeyStatus(keyStatus == null ? null : keyStatus.getStatus());
        return this;
    }

    default CryptoKeys withCertName(String certName) {
        setCertName(certName);
        return this;
    }

    default CryptoKeys withKeyType(String keyType) {
        setKeyType(keyType);
        return this;
    }

    default CryptoKeys withKid(String kid) {
        setKid(kid);
        return this;
    }

    /**
     * Sets the timestamp to the current time in epoch nanoseconds, the unit its readers take.
     */
    default CryptoKeys withCurrentTimestamp() {
        // The millisecond clock times one million, so 1,700,000,000,000 ms becomes
        // 1,700,000,000,000,000,000; the digits below the millisecond are always zero.
        setTimestamp(System.currentTimeMillis() * 1_000_000L);
        return this;
    }
}
