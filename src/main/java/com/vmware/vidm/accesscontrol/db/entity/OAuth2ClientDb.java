/*
 * Maps one row of the ACS_OAuth2Client table. The row holds an OAuth2 client's identity (generated
 * id, audit UUID, client id, tenant), its primary, secondary and activation secrets with rotation
 * and auto-retire timing, and the scopes, grant types and redirect URIs it may use. It also holds
 * token lifetimes and flags for consent, PKCE, internal, OIDC and fingerprint binding. Because @Id
 * is on getId, JPA maps the entity through its getters; @Transient getters keep rotateSecret, the
 * retire duration, rule-set ids and the public-client flag out of the table. Converters on the
 * getters turn the claim and metadata lists into column values. cloneOAuth2Client builds a new
 * instance from this one's values through the with* chain and setters.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.vmware.vidm.accesscontrol.db.converter.JpaAdditionalClaimsConverter;
import com.vmware.vidm.accesscontrol.db.converter.JpaMetadataConverter;
import com.vmware.vidm.accesscontrol.db.deserializer.ClientMetadataDeserializer;
import com.vmware.vidm.accesscontrol.model.AdditionalClaim;
import com.vmware.vidm.accesscontrol.model.ClientMetadata;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.Encrypted;
import com.vmware.vidm.audit.annotations.Identifier;
import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.token.datastore.converter.JpaLocalDateTimeConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Represented by OAuth2ClientDb. OAuth2 Client to uniquely identify user's device
 */
@Auditable
@Entity
@Table(name = "ACS_OAuth2Client")
@SequenceGenerator(name = "idgen",
        sequenceName = "ACS_OAuth2Client_id_seq")
public class OAuth2ClientDb extends VersionedEntity implements OAuth2Client {

    private Integer id;
    /** UUID of client, used in the audit to identify the client. */
    private UUID uuid;
    private String clientId;
    private String clientType;
    private String tenantId;
    /**
     * Integer, matching the type of the template entity's generated id, so it holds that id rather
     * than the template's UUID.
     */
    private Integer oauth2AppTemplateId;
    @Column(unique=true)
    private String description;
    private String displayName;
    private String secret;
    private String secondarySecret;
    private String activationSecret;
    private String userDeviceId = null;
    private String scopes;
    private String grantTypes;
    private String redirectUri;

    /**
     * The property to persist the legacy user identifier
     */
    private String legacyUserIdentifier;
    private String postLogoutRedirectUri;
    private boolean displayUserConsent;
    /**
     * This explicit false equals the primitive default. The boxed isInheritanceAllowed is the only
     * one here whose initializer keeps it from starting as null.
     */
    private boolean returnFailureResponseOnAccessDenied = false;
    private boolean isInternal = false;
    /**
     * Boxed, so setIsInheritanceAllowed(null) is accepted, and getIsInheritanceAllowed then
     * returns null instead of false.
     */
    private Boolean isInheritanceAllowed = false;
    private boolean isOIDCClient = false;
    /**
     * Primitive, so an unset access-token lifetime reads 0, while the boxed refresh lifetimes read
     * null.
     */
    private int accessTokenTTL;
    private boolean rotateSecret;
    /**
     * Access Token Fingerprint binding switch. Either <code>true</code> (fingerprint is enabled) or
     * <code>false</code> (if fingerprint is disabled).
     */
    private boolean enableAccessTokenFingerprint;

    /**
     * UUID of network address range associated with current client.
     */
    private UUID fingerprintNetworkRange;

    /**
     * LastSecretRotatedAt is the time at which the secret was last rotated.
     */
    @Convert(converter = JpaLocalDateTimeConverter.class)
    private LocalDateTime lastSecretRotatedAt;
    /**
     * SecretTTL is the Time to live of secret.
     */
    private Integer secretTTL;
    /** Refresh Token Time To Live */
    private Integer refreshTokenTTL;
    /** Refresh Token Idle Time To Live */
    private Integer refreshTokenIdleTTL;

    private Integer migratedActivationTokenId;
    @Convert(converter = JpaLocalDateTimeConverter.class)
    private LocalDateTime primarySecretAutoRetiresAt;
    /** Unlike primarySecretAutoRetiresAt, holds a duration rather than a point in time **/
    private Integer primarySecretAutoRetireDuration;
    /**
     * Starts as the shared immutable empty list, so adding to the list a new instance returns
     * throws UnsupportedOperationException; a new list has to come in through setAdditionalClaims.
     */
    private List<AdditionalClaim> additionalClaims = Collections.emptyList();
    private List<UUID> ruleSetIds;
    private boolean usernameIncludesDomain;
    /**
     * Flag which refers the client should supply PKCE parameters with auth code request.
     */
    private boolean pkceEnforced;

    /**
     * Flag which refers to the client is public client. Public clients are defined as clients that are not partially confidential i.e are clients that cannot store client_id and client_secret securely.
     * By default, clients are not public clients.
     */
    private boolean publicClient;

    /**
     * 
     * AllowedTenants refers to the tenants upon which this client can call admin APIs
     */
    private String allowedTenants;

    /**
     * Flag which refers the client is vcf app.
     */
    private boolean vcfApp;

    /**
     * Starts as the same immutable empty list as additionalClaims, and getMetadata falls back to
     * an immutable empty list again whenever the field is null.
     */
    private List<ClientMetadata> metadata = Collections.emptyList();

    /**
     * Boxed, so a client without a threshold reads null, not 0.
     */
    private Integer tokenOverflowThreshold;

    @Id
    @SuppressAudit
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    public Integer getId() {
        return this.id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    @Identifier(unique = Identifier.Scope.GLOBAL)
    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientType() {
        return this.clientType;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Used as unique identifier for the tenant
     */
    @Override
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Used for creating the client with values from a Template object
     */
    public Integer getOauth2AppTemplateId() {
        return oauth2AppTemplateId;
    }

    public void setOauth2AppTemplateId(Integer oauth2AppTemplateId) {
        this.oauth2AppTemplateId = oauth2AppTemplateId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Encrypted
    @Column(name = "secret")
    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getActivationSecret() {
        return activationSecret;
    }

    public void setActivationSecret(String activationToken) {
        this.activationSecret = activationToken;
    }

    public String getUserDeviceId() {
        return userDeviceId;
    }

    public void setUserDeviceId(String userDeviceId) {
        this.userDeviceId = userDeviceId;
    }

    public String getScopes() {
        return scopes;
    }

    public void setScopes(String scopes) {
        this.scopes = scopes;
    }

    public String getGrantTypes() {
        return grantTypes;
    }

    public void setGrantTypes(String grantTypes) {
        this.grantTypes = grantTypes;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public boolean isDisplayUserConsent() {
        return displayUserConsent;
    }

    public void setDisplayUserConsent(boolean displayUserConsent) {
        this.displayUserConsent = displayUserConsent;
    }

    public boolean isReturnFailureResponseOnAccessDenied() {
        return returnFailureResponseOnAccessDenied;
    }

    public void setReturnFailureResponseOnAccessDenied(boolean returnFailureResponseOnAccessDenied) {
        this.returnFailureResponseOnAccessDenied = returnFailureResponseOnAccessDenied;
    }

    /**
     * The get prefix with is in the name gives a JavaBeans property called isInternal, so the
     * column and property names follow that form, as they do for getIsOIDCClient and
     * getIsInheritanceAllowed.
     */
    public boolean getIsInternal() {
        return isInternal;
    }

    public void setIsInternal(boolean isInternal) {
        this.isInternal = isInternal;
    }

    public Boolean getIsInheritanceAllowed() {
        return isInheritanceAllowed;
    }

    public void setIsInheritanceAllowed(Boolean isInheritanceAllowed) {
        this.isInheritanceAllowed = isInheritanceAllowed;
    }

    public int getAccessTokenTTL() {
        return accessTokenTTL;
    }

    public void setAccessTokenTTL(int accessTokenTTL) {
        this.accessTokenTTL = accessTokenTTL;
    }

    public Integer getRefreshTokenTTL() {
        return refreshTokenTTL;
    }

    public void setRefreshTokenTTL(Integer refreshTokenTTL) {
        this.refreshTokenTTL = refreshTokenTTL;
    }

    public Integer getRefreshTokenIdleTTL() {
        return refreshTokenIdleTTL;
    }

    public void setRefreshTokenIdleTTL(Integer refreshTokenIdleTTL) {
        this.refreshTokenIdleTTL = refreshTokenIdleTTL;
    }

    public Integer getMigratedActivationTokenId() {
        return migratedActivationTokenId;
    }

    public void setMigratedActivationTokenId(Integer activationTokenId) {
        this.migratedActivationTokenId = activationTokenId;
    }

    public boolean getIsOIDCClient() {
        return isOIDCClient;
    }

    public void setIsOIDCClient(boolean isOIDCClient) {
        this.isOIDCClient = isOIDCClient;
    }

    public String getLegacyUserIdentifier() {
        return legacyUserIdentifier;
    }

    @Override
    public void setLegacyUserIdentifier(String userId) {
        this.legacyUserIdentifier = userId;
    }

    public LocalDateTime getPrimarySecretAutoRetiresAt() {
        return primarySecretAutoRetiresAt;
    }

    @Override
    public void setPrimarySecretAutoRetiresAt(LocalDateTime primarySecretAutoRetiresAt) {
        this.primarySecretAutoRetiresAt = primarySecretAutoRetiresAt;
    }

    /**
     * Joins the number and the UUID with a colon; for userId 7 the stored value is "7:" followed
     * by the UUID's hyphenated 36-character text. A null userUuid throws NullPointerException from
     * toString before the field is touched.
     */
    public void setLegacyUserIdentifier(int userId, UUID userUuid) {
        this.legacyUserIdentifier = userId + ":" + userUuid.toString();
    }

    public String getSecondarySecret() {
        return secondarySecret;
    }

    public void setSecondarySecret(String secSecret) {
        this.secondarySecret = secSecret;
    }

    @Transient
    public boolean isRotateSecret() {
        return rotateSecret;
    }

    @Override
    public void setRotateSecret(boolean rotateSecret) {
        this.rotateSecret = rotateSecret;
    }

    @Transient
    public Integer getPrimarySecretAutoRetireDuration() {
        return this.primarySecretAutoRetireDuration;
    }

    @Override
    public void setPrimarySecretAutoRetireDuration(Integer primarySecAutoRetireDuration) {
        this.primarySecretAutoRetireDuration = primarySecAutoRetireDuration;
    }

    /**
     * JpaAdditionalClaimsConverter turns the list into a column value and back. A null field is
     * replaced on read with a new mutable ArrayList stored back into the field, so later reads
     * return that same list.
     */
    @Convert(converter = JpaAdditionalClaimsConverter.class)
    public List<AdditionalClaim> getAdditionalClaims() {
        if (this.additionalClaims == null) {
            additionalClaims = new ArrayList<>();
        }
        return additionalClaims;
    }

    @Override
    public void setAdditionalClaims(List<AdditionalClaim> claims) {
        this.additionalClaims = claims;
    }

    @Override
    @Transient
    public List<UUID> getRuleSetIds() {
        return ruleSetIds;
    }

    public void setRuleSetIds(List<UUID> ruleSetIds) {
        this.ruleSetIds = ruleSetIds;
    }

    public String getPostLogoutRedirectUri() {
        return postLogoutRedirectUri;
    }

    public void setPostLogoutRedirectUri(String postLogoutRedirectUri) {
        this.postLogoutRedirectUri = postLogoutRedirectUri;
    }

    public boolean isEnableAccessTokenFingerprint() {
        return enableAccessTokenFingerprint;
    }

    public void setEnableAccessTokenFingerprint(boolean enableAccessTokenFingerprint) {
        this.enableAccessTokenFingerprint = enableAccessTokenFingerprint;
    }

    public UUID getFingerprintNetworkRange() {
        return fingerprintNetworkRange;
    }

    public void setFingerprintNetworkRange(UUID fingerprintNetworkRange) {
        this.fingerprintNetworkRange = fingerprintNetworkRange;
    }

    public boolean isUsernameIncludesDomain() {
        return usernameIncludesDomain;
    }

    public void setUsernameIncludesDomain(boolean isUsernameIncludesDomain) {
        this.usernameIncludesDomain = isUsernameIncludesDomain;
    }

    public boolean isPkceEnforced() {
        return pkceEnforced;
    }

    @Override
    public void setPkceEnforced(boolean enforcePKCE) {
        this.pkceEnforced = enforcePKCE;
    }

    @Transient
    public boolean isPublicClient() { 
        return publicClient; 
    }
    
    public void setPublicClient(boolean isPublicClient) {
        this.publicClient = isPublicClient; 
    }
    
    public boolean isVcfApp() {
        return vcfApp;
    }

    @Override
    public void setVcfApp(boolean vcfApp) {
        this.vcfApp = vcfApp;
    }

    public String getAllowedTenants() {
        return allowedTenants;
    }

    public void setAllowedTenants(String allowedTenants) {
        this.allowedTenants = allowedTenants;
    }

    public LocalDateTime getLastSecretRotatedAt() {
        return lastSecretRotatedAt;
    }

    public void setLastSecretRotatedAt(LocalDateTime lastSecretRotatedAt) {
        this.lastSecretRotatedAt = lastSecretRotatedAt;
    }
    public Integer getSecretTTL() {
        return secretTTL;
    }

    public void setSecretTTL(Integer secretTTL) {
        this.secretTTL = secretTTL;
    }

    /**
     * JpaMetadataConverter maps the list to a column and back, and ClientMetadataDeserializer is
     * the Jackson deserializer for the property. Unlike getAdditionalClaims, a null field becomes
     * an immutable empty list, so the result cannot be added to.
     */
    @Convert(converter = JpaMetadataConverter.class)
    @JsonDeserialize(using = ClientMetadataDeserializer.class)
    public List<ClientMetadata> getMetadata() {
        if (this.metadata == null) {
            this.metadata = Collections.emptyList();
        }
        return metadata;
    }

    public void setMetadata(final List<ClientMetadata> metadata) {
        this.metadata = metadata;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getTokenOverflowThreshold() {
        return tokenOverflowThreshold;
    }

    @Override
    public void setTokenOverflowThreshold(final Integer tokenOverflowThreshold) {
        this.tokenOverflowThreshold = tokenOverflowThreshold;
    }

    /**
     * Creates a clone instance of the OAuth2 client
     *
     * @return the cloned object
     */
    public OAuth2Client cloneOAuth2Client() {
        // Values reach the copy through this chain and the setters below. A field passed to
        // neither keeps the new instance's initial value in the copy: clientType, secondarySecret,
        // displayUserConsent, returnFailureResponseOnAccessDenied, isInternal, ruleSetIds,
        // publicClient and allowedTenants.
        OAuth2Client oAuth2Client = new OAuth2ClientDb()
                .withAccessTokenTTL(getAccessTokenTTL())
                .withRedirectUri(getRedirectUri())
                .withActivationSecret(getActivationSecret())
                .withClientId(getClientId())
                .withDisplayName(getDisplayName())
                .withGrantType(getGrantTypes())
                .withIsInheritanceAllowed(getIsInheritanceAllowed())
                .withIsOIDCClient(getIsOIDCClient())
                .withMigratedActivationTokenId(getMigratedActivationTokenId())
                .withOAuth2AppTemplateId(getOauth2AppTemplateId())
                .withRefreshTokenIdleTTL(getRefreshTokenIdleTTL())
                .withRefreshTokenTTL(getRefreshTokenTTL())
                .withScope(getScopes())
                .withSecret(getSecret())
                .withTenantId(getTenantId())
                .withUserDeviceId(getUserDeviceId())
                .withUuid(getUuid())
                .withPostLogoutRedirectUri(getPostLogoutRedirectUri()).withEnableAccessTokenFingerprint(isEnableAccessTokenFingerprint())
                .withFingerprintNetworkRange(getFingerprintNetworkRange())
                .withIsUsernameIncludesDomain(isUsernameIncludesDomain())
                .withSecretTTL(getSecretTTL())
                .withLastSecretRotatedAt(getLastSecretRotatedAt())
                .withMetadata(getMetadata())
                .withDescription(getDescription());
        // Copying the id, legacy identifier and both dates gives the copy the original's identity
        // rather than the look of a new, unsaved client.
        oAuth2Client.setId(getId());
        oAuth2Client.setLegacyUserIdentifier(getLegacyUserIdentifier());
        oAuth2Client.setCreatedDate(getCreatedDate());
        oAuth2Client.setModifiedDate(getModifiedDate());
        // rotateSecret and the retire duration are copied here even though neither is stored in
        // the table, so the copy keeps in-memory rotation settings that a reload from the database
        // would not restore.
        oAuth2Client.setRotateSecret(isRotateSecret());
        oAuth2Client.setPrimarySecretAutoRetiresAt(getPrimarySecretAutoRetiresAt());
        oAuth2Client.setPrimarySecretAutoRetireDuration(getPrimarySecretAutoRetireDuration());
        // setAdditionalClaims stores the reference it receives, so the copy and the original share
        // one claims list and a change made through either shows in both.
        oAuth2Client.setAdditionalClaims(getAdditionalClaims());
        oAuth2Client.setPkceEnforced(isPkceEnforced());
        oAuth2Client.setVcfApp(isVcfApp());
        oAuth2Client.setTokenOverflowThreshold(getTokenOverflowThreshold());
        return oAuth2Client;
    }

    /**
     * check if secret exists, if exists, return its length in string else "null"
     *
     */
    public String obtainSecretLength() {
        // Reports only the length of the secret, never its text: a four-character secret gives "4"
        // and an unset secret gives the literal string "null".
        return secret == null ? "null" : String.valueOf(secret.length());
    }
}
