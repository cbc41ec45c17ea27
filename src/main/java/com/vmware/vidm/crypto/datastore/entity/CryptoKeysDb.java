/*
 * JPA entity for the Crypto_Keys table that stores one key record: its container, algorithm,
 * public and encrypted key text, status, certificate name, type, kid, timestamp and expiry. The
 * @Id sits on getId, so JPA reads and writes the state through the getters and setters rather than
 * directly through the fields. The class is also marked @Auditable with object type "CryptoKeys".
 * The getters for the public and encrypted key carry @SuppressAudit, which the other getters lack,
 * and keyContainer carries the @Identifier annotation. equals and hashCode are both built from the
 * same full set of eleven fields, so two records match only when every stored value matches.
 */
package com.vmware.vidm.crypto.datastore.entity;

import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.Identifier;
import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.crypto.datastore.model.CryptoKeys;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Auditable(objectType = "CryptoKeys")
@Entity
@Table(name = "Crypto_Keys")
public class CryptoKeysDb implements CryptoKeys {
    private String id;
    private String keyContainer;
    private String algorithmId;
    private String publicKey;
    private String encryptedKey;
    private String keyStatus;
    private Long timestamp;
    private String certName;
    private String keyType;
    private String kid;
    @Column(columnDefinition = "TIMESTAMP")
    private LocalDateTime expiredAt;

    @Override
    @Id
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Identifier(isPrimaryKey = true, unique = Identifier.Scope.GLOBAL)
    public String getKeyContainer() {
        return keyContainer;
    }

    public void setKeyContainer(String keyContainer) {
        this.keyContainer = keyContainer;
    }

    public String getAlgorithmId() {
        return algorithmId;
    }

    public void setAlgorithmId(String algorithmId) {
        this.algorithmId = algorithmId;
    }

    @SuppressAudit
    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    @SuppressAudit
    public String getEncryptedKey() {
        return encryptedKey;
    }

    public void setEncryptedKey(String encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    public String getKeyStatus() {
        return keyStatus;
    }

    public void setKeyStatus(String keyStatus) {
        this.keyStatus = keyStatus;
    }

    @Override
    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getCertName() {
        return certName;
    }

    public void setCertName(String certName) {
        this.certName = certName;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public LocalDateTime getExpiredAt() {
        return expiredAt;
    }

    public void setExpiredAt(LocalDateTime expiredAt) {
        this.expiredAt = expiredAt;
    }

    /**
     * The comparison covers every field, including the key text and the timestamp, so two rows
     * with the same id but different status are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // The comparison uses getClass() rather than instanceof, so only instances of exactly this
        // class can be equal, and a subclass instance never equals a CryptoKeysDb.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final CryptoKeysDb that = (CryptoKeysDb) o;

        return new EqualsBuilder()
               .append(id, that.id)
               .append(keyContainer, that.keyContainer)
               .append(algorithmId, that.algorithmId)
               .append(publicKey, that.publicKey)
               .append(encryptedKey, that.encryptedKey)
               .append(keyStatus, that.keyStatus)
               .append(timestamp, that.timestamp)
               .append(certName, that.certName)
               .append(keyType, that.keyType)
               .append(kid, that.kid)
               .append(expiredAt, that.expiredAt)
               .isEquals();
    }

    /**
     * The fields are appended in the same order and set as in equals, which keeps the two methods
     * consistent. Because every field takes part and all of them are mutable, calling any setter
     * changes the hash, so an instance that is changed while it sits in a HashSet or is a HashMap
     * key can no longer be found there.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
            .append(id)
            .append(keyContainer)
            .append(algorithmId)
            .append(publicKey)
            .append(encryptedKey)
            .append(keyStatus)
            .append(timestamp)
            .append(certName)
            .append(keyType)
            .append(kid)
            .append(expiredAt)
            .toHashCode();
    }
}
