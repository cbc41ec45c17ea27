package com.vmware.vidm.crypto.datastore.model;

/**
 * One version of the password and salt from which a master encryption key is derived.
 */
public interface CryptoEncryptionKeystore {

    Integer getVersion();

    void setVersion(Integer version);

    String getEncryptionPassword();

    void setEncryptionPassword(String encryptionPassword);

    String getEncryptionSalt();

    void setEncryptionSalt(String encryptionSalt);

    Long getTimestamp();

    void setTimestamp(Long timestamp);

    default CryptoEncryptionKeystore withVersion(Integer version) {
        setVersion(version);
        return this;
    }

    default CryptoEncryptionKeystore withEncryptionPassword(String encryptionPassword) {
        setEncryptionPassword(encryptionPassword);
        return this;
    }

    default CryptoEncryptionKeystore withEncryptionSalt(String encryptionSalt) {
        setEncryptionSalt(encryptionSalt);
        return this;
    }

    /**
     * Sets the timestamp to the current time in epoch nanoseconds, the unit of the crypto keys' timestamp.
     */
    default CryptoEncryptionKeystore withCurrentTimestamp() {
        setTimestamp(System.currentTimeMillis() * 1_000_000L);
        return this;
    }
}
