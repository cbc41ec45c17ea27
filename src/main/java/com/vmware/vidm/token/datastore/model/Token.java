/*
 * Maps a stored token to a JPA entity. Property access applies because @Id is on the getter, so
 * each getter/setter pair is a column unless marked @Transient. Validation rules, converters and
 * column rules sit on the getters. Ids come from a quoted database sequence, and the version field
 * gives optimistic locking. The fluent with-methods change this object and return it, so a token
 * can be built in one chain; withCreatedDate and withModifiedDate also set modifiedDate to the
 * current UTC time.
 */
package com.vmware.vidm.token.datastore.model;

import static com.vmware.vidm.token.datastore.model.TableConstants.DEFAULT_SEQ_ALLOCATION_SIZE;
import static com.vmware.vidm.token.datastore.model.TableConstants.DEFAULT_SEQ_INITIAL_VALUE;
import static com.vmware.vidm.token.datastore.model.TableConstants.ESCAPED_QUOTE;
import static com.vmware.vidm.token.datastore.model.TableConstants.TABLE_PREFIX;

import com.vmware.vidm.token.datastore.converter.JpaFingerprintMetadataConverter;
import com.vmware.vidm.token.datastore.converter.JpaGenericJsonConverter;
import com.vmware.vidm.token.datastore.converter.JpaLocalDateTimeConverter;
import com.vmware.vidm.token.datastore.converter.TokenSubTypeConverter;
import com.vmware.vidm.token.datastore.converter.TokenTypeConverter;

import jakarta.annotation.Nullable;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.persistence.Version;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.validator.constraints.Length;

/**
 * The names resolve to the quoted identifiers "TOKEN_Token" and "TOKEN_Token_id_seq". An
 * allocation size of 51 lets the provider reserve a block of ids for each sequence fetch instead
 * of making one round trip per insert; numbering starts at 51.
 */
@ParametersAreNonnullByDefault
@Table(name = ESCAPED_QUOTE + TABLE_PREFIX + "Token" + ESCAPED_QUOTE)
@Entity
@SequenceGenerator(name = "idgen",
        sequenceName = ESCAPED_QUOTE + TABLE_PREFIX + "Token_id_seq" + ESCAPED_QUOTE,
        allocationSize = DEFAULT_SEQ_ALLOCATION_SIZE,
        initialValue = DEFAULT_SEQ_INITIAL_VALUE)
public class Token {

    private Integer id;

    private String tenantId;

    private String tokenId;

    private TokenType tokenType;

    private UUID userId;

    private UUID oauthClientId;

    private Integer referenceTokenInternalId;

    private String referenceTokenId;

    private LocalDateTime expires;

    /**
     * A new token starts ACTIVE unless withState or setState changes it.
     */
    private TokenState state = TokenState.ACTIVE;

    private Object context;

    private Integer idleTtlMinutes;

    private LocalDateTime lastAccessTime;

    private Long version;

    private LocalDateTime createdDate;

    private LocalDateTime modifiedDate;

    private FingerprintMetadata fingerprintMetadata;

    private String tokenSuffix;

    private Integer maxCountOfUses;

    private String tokenDisplayName;

    private Long accessTokenTtl;

    private String principal;

    private TokenSubType tokenSubType;

    private String tokenDescription;

    /**
     * Filled from the idgen sequence when the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    public Integer getId() {
        return this.id;
    }

    /**
     * The message strings are keys reported when validation fails; these rules apply only when a
     * Bean Validation pass runs.
     */
    @NotBlank(message = "tenant.id.required")
    public String getTenantId() {
        return this.tenantId;
    }

    /**
     * The token string must be non-blank and at most 704 characters long.
     */
    @NotBlank(message = "token.string.required")
    @Length(max = 704, message = "token.length.greater.than.max.length")
    public String getTokenId() {
        return this.tokenId;
    }

    @NotNull(message = "token.type.required")
    @Convert(converter = TokenTypeConverter.class)
    public TokenType getTokenType() {
        return this.tokenType;
    }

    /**
     * UUIDs are stored as VARCHAR text rather than a native or binary UUID type, and both the user
     * id and the client id may be null.
     */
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

    /**
     * Only this internal id of the referenced token is written to the table.
     */
    @Nullable
    public Integer getReferenceTokenInternalId() {
        return this.referenceTokenInternalId;
    }

    @Nullable
    @Transient
    public String getReferenceTokenId() {
        return this.referenceTokenId;
    }

    @NotNull(message = "token.expires.required")
    public LocalDateTime getExpires() {
        return this.expires;
    }

    /**
     * Stored as the ordinal (ACTIVE 0, REVOKED 1). Reordering or inserting TokenState constants
     * would change what existing rows mean.
     */
    @Enumerated(EnumType.ORDINAL)
    public TokenState getState() {
        return this.state;
    }

    // context is persisted as JSON
    @Nullable
    @Convert(converter = JpaGenericJsonConverter.class)
    public Object getContext() {
        return this.context;
    }

    @Nullable
    public Integer getIdleTtlMinutes() {
        return this.idleTtlMinutes;
    }

    /**
     * lastAccessTime and modifiedDate go through JpaLocalDateTimeConverter, while createdDate and
     * expires use the default mapping.
     */
    @Nullable
    @Convert(converter = JpaLocalDateTimeConverter.class)
    public LocalDateTime getLastAccessTime() {
        return this.lastAccessTime;
    }

    /**
     * The provider increments this on each update and fails an update made from a stale copy whose
     * version no longer matches the row.
     */
    @Version
    public Long getVersion() {
        return this.version;
    }

    /**
     * Required; withCreatedDate sets it and also stamps modifiedDate, while setCreatedDate leaves
     * modifiedDate unchanged.
     */
    @NotNull
    public LocalDateTime getCreatedDate() {
        return this.createdDate;
    }

    @Convert(converter = JpaLocalDateTimeConverter.class)
    public LocalDateTime getModifiedDate() {
        return this.modifiedDate;
    }

    /**
     * The column is not updatable, so the value is written only on insert; later changes to this
     * field are left out of updates.
     */
    @Nullable
    @Convert(converter = JpaFingerprintMetadataConverter.class)
    @Column(updatable = false)
    public FingerprintMetadata getFingerprintMetadata() {
        return this.fingerprintMetadata;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public void setTokenType(TokenType tokenType) {
        this.tokenType = tokenType;
    }

    public void setUserId(UUID userId) {
        this.userId = userId;
    }

    public void setOauthClientId(UUID oauthClientId) {
        this.oauthClientId = oauthClientId;
    }

    public void setReferenceTokenInternalId(Integer referenceTokenInternalId) {
        this.referenceTokenInternalId = referenceTokenInternalId;
    }

    public void setReferenceTokenId(String referenceTokenId) {
        this.referenceTokenId = referenceTokenId;
    }

    public void setExpires(LocalDateTime expires) {
        this.expires = expires;
    }

    public void setState(TokenState state) {
        this.state = state;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public void setIdleTtlMinutes(Integer idleTtlMinutes) {
        this.idleTtlMinutes = idleTtlMinutes;
    }

    public void setLastAccessTime(LocalDateTime lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public void setCreatedDate(LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    public void setModifiedDate(LocalDateTime modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setFingerprintMetadata(FingerprintMetadata fingerprintMetadata) {
        this.fingerprintMetadata = fingerprintMetadata;
    }

    /**
     * Except getTokenSubType, the getters from here on carry no mapping annotations, so under
     * property access they map to default basic columns.
     */
    public String getTokenSuffix() {
        return tokenSuffix;
    }

    public void setTokenSuffix(String tokenSuffix) {
        this.tokenSuffix = tokenSuffix;
    }

    public Integer getMaxCountOfUses() {
        return maxCountOfUses;
    }

    public void setMaxCountOfUses(Integer maxCountOfUses) {
        this.maxCountOfUses = maxCountOfUses;
    }

    public String getTokenDisplayName() {
        return tokenDisplayName;
    }

    public void setTokenDisplayName(String tokenDisplayName) {
        this.tokenDisplayName = tokenDisplayName;
    }

    public Long getAccessTokenTtl() {
        return accessTokenTtl;
    }

    public void setAccessTokenTtl(Long accessTokenTtl) {
        this.accessTokenTtl = accessTokenTtl;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    @Convert(converter = TokenSubTypeConverter.class)
    public TokenSubType getTokenSubType() {
        return tokenSubType;
    }

    public void setTokenSubType(TokenSubType tokenSubType) {
        this.tokenSubType = tokenSubType;
    }

    public String getTokenDescription() {
        return tokenDescription;
    }

    public void setTokenDescription(String tokenDescription) {
        this.tokenDescription = tokenDescription;
    }

    public Token withId(final Integer id) {
        this.id = id;
        return this;
    }

    public Token withTokenId(final String tokenId) {
        this.tokenId = tokenId;
        return this;
    }

    public Token withTenantId(final String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public Token withTokenType(final TokenType tokenType) {
        this.tokenType = tokenType;
        return this;
    }

    public Token withUserId(final UUID userId) {
        this.userId = userId;
        return this;
    }

    public Token withOauthClientId(final UUID oauthClientId) {
        this.oauthClientId = oauthClientId;
        return this;
    }

    public Token withReferenceTokenInternalId(final Integer referenceTokenInternalId) {
        this.referenceTokenInternalId = referenceTokenInternalId;
        return this;
    }

    public Token withReferenceTokenId(final String referenceTokenUuid) {
        this.referenceTokenId = referenceTokenUuid;
        return this;
    }

    public Token withExpires(final LocalDateTime expires) {
        this.expires = expires;
        return this;
    }

    public Token withState(final TokenState state) {
        this.state = state;
        return this;
    }

    /**
     * Any object is accepted here; it becomes JSON only when the converter writes it.
     */
    public Token withContext(final Object context) {
        this.context = context;
        return this;
    }

    public Token withIdleTtlMinutes(final Integer idleTtlMinutes) {
        this.idleTtlMinutes = idleTtlMinutes;
        return this;
    }

    public Token withLastAccessTime(final LocalDateTime lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
        return this;
    }

    /**
     * Sets the given creation time and sets modifiedDate to the current UTC time, not to the value
     * passed in, so the two timestamps can differ.
     */
    public Token withCreatedDate(final LocalDateTime createdDate) {
        this.createdDate = createdDate;
        LocalDateTime localDateTime = LocalDateTime.now(Clock.systemUTC());
        setModifiedDate(localDateTime);
        return this;
    }

    /**
     * Takes no argument and always uses the current UTC time; use setModifiedDate to store a
     * specific time.
     */
    public Token withModifiedDate() {
        LocalDateTime localDateTime = LocalDateTime.now(Clock.systemUTC());
        setModifiedDate(localDateTime);
        return this;
    }

    public Token withFingerprintMetadata(FingerprintMetadata fingerprintMetadata) {
        this.fingerprintMetadata = fingerprintMetadata;
        return this;
    }

    public Token withTokenSubType(TokenSubType tokenSubType) {
        this.tokenSubType = tokenSubType;
        return this;
    }

    public Token withPrincipal(String principal) {
        this.principal = principal;
        return this;
    }

    /**
     * Takes a primitive int that is boxed into the field, so this method can't clear the limit to
     * null; setMaxCountOfUses(null) can.
     */
    public Token withMaxCountOfUses(int maxCountOfUses) {
        this.maxCountOfUses = maxCountOfUses;
        return this;
    }

    public Token withTokenSuffix(String tokenSuffix) {
        this.tokenSuffix = tokenSuffix;
        return this;
    }

    public Token withTokenDisplayName(String tokenDisplayName) {
        this.tokenDisplayName = tokenDisplayName;
        return this;
    }

    public Token withAccessTokenTtl(Long accessTokenTtl) {
        this.accessTokenTtl = accessTokenTtl;
        return this;
    }
}
