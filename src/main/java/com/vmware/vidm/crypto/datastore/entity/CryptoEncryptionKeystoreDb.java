/*
 * JPA entity for one row of the Crypto_Encryption_Keystore table, holding a keystore password and
 * salt together with the version that serves as its primary key and a timestamp. Every column is
 * marked updatable=false, so JPA leaves these columns out of UPDATE statements and a stored row
 * keeps its first values. The Liquibase migration below inserts the initial row with raw SQL.
 */
package com.vmware.vidm.crypto.datastore.entity;

import com.vmware.vidm.crypto.datastore.model.CryptoEncryptionKeystore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "Crypto_Encryption_Keystore")
public class CryptoEncryptionKeystoreDb implements CryptoEncryptionKeystore {
    /**
     * The version is the row identity, so each keystore version can occupy only one row.
     */
    @Id
    @Column(updatable = false)
    private Integer version;
    @Column(updatable = false)
    private String encryptionPassword;
    @Column(updatable = false)
    private String encryptionSalt;
    @Column(updatable = false)
    private Long timestamp;

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getEncryptionPassword() {
        return encryptionPassword;
    }

    public void setEncryptionPassword(String encryptionPassword) {
        this.encryptionPassword = encryptionPassword;
    }

    public String getEncryptionSalt() {
        return encryptionSalt;
    }

    public void setEncryptionSalt(String encryptionSalt) {
        this.encryptionSalt = encryptionSalt;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
