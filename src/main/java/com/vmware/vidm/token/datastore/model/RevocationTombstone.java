/*
 * Records a token revocation as a JPA entity: the tenant, the token and reference-token strings,
 * the user, the OAuth client and the revocation time. Ids are created in Java as random UUIDs, not
 * by the database. The mapping annotations sit on the getters because @Id is placed there, so the
 * provider reads and writes every getter/setter pair as a column. Callers build an instance with a
 * constructor and then the fluent with-methods, which change this object and return it.
 */
package com.vmware.vidm.token.datastore.model;

import static com.vmware.vidm.token.datastore.model.TableConstants.ESCAPED_QUOTE;
import static com.vmware.vidm.token.datastore.model.TableConstants.TABLE_PREFIX;

import jakarta.annotation.Nullable;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * The table name resolves to the quoted identifier "TOKEN_Revocation_Tombstone"; quoting keeps its
 * mixed case in SQL.
 */
@ParametersAreNonnullByDefault
@Table(name = ESCAPED_QUOTE + TABLE_PREFIX + "Revocation_Tombstone" + ESCAPED_QUOTE)
@Entity
public class RevocationTombstone {

    /**
     * Assigned when the object is created, so every instance has a unique id before it is saved; a
     * row loaded from the database replaces it through setId.
     */
    private UUID id = UUID.randomUUID();

    private String tenantId;

    private String tokenId;

    private String referenceTokenId;

    private UUID userId;

    private UUID oauthClientId;

    private LocalDateTime revocationTime; // time when the revocation happened

    /**
     * No-argument constructor required by JPA; tenantId and revocationTime stay null until they
     * are set.
     */
    public RevocationTombstone() {
    }

    /**
     * Stamps revocationTime with the current wall-clock time in UTC, so the value doesn't depend
     * on the server's default time zone.
     */
    public RevocationTombstone(String tenantId) {
        this.tenantId = tenantId;
        this.revocationTime = LocalDateTime.now(Clock.systemUTC());
    }

    /**
     * Stores the given time exactly as passed, with no zone conversion.
     */
    public RevocationTombstone(String tenantId, LocalDateTime revocationTime) {
        this.tenantId = tenantId;
        this.revocationTime = revocationTime;
    }

    /**
     * The UUID is stored as VARCHAR text, and the same applies to userId and oauthClientId below.
     */
    @Id
    @JdbcTypeCode(java.sql.Types.VARCHAR)
    public UUID getId() {
        return this.id;
    }

    public String getTenantId() {
        return this.tenantId;
    }

    /**
     * A tombstone may name a token, a reference token or neither, so both of these can be null.
     */
    @Nullable
    public String getTokenId() {
        return this.tokenId;
    }

    @Nullable
    public String getReferenceTokenId() {
        return this.referenceTokenId;
    }

    @Nullable
    @JdbcTypeCode(java.sql.Types.VARCHAR)
    public UUID getUserId() {
        return this.userId;
    }

    @Nullable
    @JdbcTypeCode(java.sql.Types.VARCHAR)
    public UUID getOauthClientId() {
        return this.oauthClientId;
    }

    public LocalDateTime getRevocationTime() {
        return this.revocationTime;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public void setReferenceTokenId(String referenceTokenId) {
        this.referenceTokenId = referenceTokenId;
    }

    public void setUserId(UUID userId) {
        this.userId = userId;
    }

    public void setOauthClientId(UUID oauthClientId) {
        this.oauthClientId = oauthClientId;
    }

    public void setRevocationTime(LocalDateTime revocationTime) {
        this.revocationTime = revocationTime;
    }

    /**
     * Replaces the random UUID assigned at construction; use it when the tombstone must carry a
     * known id.
     */
    public RevocationTombstone withId(final UUID id) {
        this.id = id;
        return this;
    }

    public RevocationTombstone withTokenId(final String tokenId) {
        this.tokenId = tokenId;
        return this;
    }

    public RevocationTombstone withReferenceTokenId(final String referenceTokenId) {
        this.referenceTokenId = referenceTokenId;
        return this;
    }

    public RevocationTombstone withTenantId(final String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public RevocationTombstone withUserId(final UUID userId) {
        this.userId = userId;
        return this;
    }

    public RevocationTombstone withOauthClientId(final UUID oauthClientId) {
        this.oauthClientId = oauthClientId;
        return this;
    }

    public RevocationTombstone withRevocationTime(final LocalDateTime revocationTime) {
        this.revocationTime = revocationTime;
        return this;
    }
}
