/*
 * Maps one row of the ACS_OAuth2AppTemplate table. The row holds a subset of OAuth2 client
 * settings: scopes, grant types, redirect URI, consent and access-denied flags, token lifetimes,
 * fingerprint binding and an overflow threshold. It is tied to a tenant and an app product id. Ids
 * come from the ACS_OAuth2AppTemplate_id_seq sequence through the idgen generator declared on
 * getId, and the created and modified dates come from the parent type. cloneOAuth2AppTemplate
 * builds a separate in-memory copy one field at a time.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.model.OAuth2AppTemplate;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.SuppressAudit;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;

import java.util.UUID;

/**
 * Represented by OAuth2AppTemplateDb. OAuth2 App Template is just a subset of OAuth2Client configuration defined as a
 * template
 */
@Auditable
@Entity(name = OAuth2AppTemplateDb.TABLE_NAME)
@SequenceGenerator(name = "idgen",
        sequenceName = OAuth2AppTemplateDb.TABLE_NAME + "_id_seq")
public class OAuth2AppTemplateDb extends VersionedEntity implements OAuth2AppTemplate {

    /**
     * Serves as the entity name and as the prefix of the id sequence name, so changing it moves
     * both the table the entity maps to and the sequence the generator reads.
     */
    protected static final String TABLE_NAME = "ACS_OAuth2AppTemplate";

    private Integer id;
    private UUID uuid;
    private String tenantId;
    private String appProductId;
    private String scopes;
    private String grantTypes;
    /**
     * Primitive flags start false, while the Integer lifetimes and threshold below start null, so
     * an unset lifetime reads null rather than 0.
     */
    private boolean displayUserConsent;
    private boolean returnFailureResponseOnAccessDenied;
    private String redirectUri;
    private Integer accessTokenTTL;
    private Integer refreshTokenTTL;
    private Integer refreshTokenIdleTTL;
    private boolean enableAccessTokenFingerprint;
    private UUID fingerprintNetworkRange;
    private Integer tokenOverflowThreshold;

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

    @Override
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
    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Used to help identify the application which uses this template object
     */
    @Override
    public String getAppProductId() {
        return appProductId;
    }

    public void setAppProductId(String appProductId) {
        this.appProductId = appProductId;
    }

    public String getGrantTypes() {
        return grantTypes;
    }

    public void setGrantTypes(String grantTypes) {
        this.grantTypes = grantTypes;
    }

    public String getScopes() {
        return scopes;
    }

    public void setScopes(String scopes) {
        this.scopes = scopes;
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

    public void setReturnFailureResponseOnAccessDenied(boolean flag) {
        this.returnFailureResponseOnAccessDenied = flag;
    }

    public boolean isReturnFailureResponseOnAccessDenied() {
        return this.returnFailureResponseOnAccessDenied;
    }

    public void setAccessTokenTTL(Integer accessTokenTTL) {
        this.accessTokenTTL = accessTokenTTL;
    }

    public Integer getAccessTokenTTL() {
        return accessTokenTTL;
    }

    public void setRefreshTokenTTL(Integer refreshTokenTTL) {
        this.refreshTokenTTL = refreshTokenTTL;
    }

    public Integer getRefreshTokenTTL() {
        return refreshTokenTTL;
    }

    public void setRefreshTokenIdleTTL(Integer refreshTokenIdleTTL) {
        this.refreshTokenIdleTTL = refreshTokenIdleTTL;
    }

    public Integer getRefreshTokenIdleTTL() {
        return refreshTokenIdleTTL;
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

    public Integer getTokenOverflowThreshold() {
        return tokenOverflowThreshold;
    }

    public void setTokenOverflowThreshold(final Integer tokenOverflowThreshold) {
        this.tokenOverflowThreshold = tokenOverflowThreshold;
    }

    /**
     * Creates a clone instance of the OAuth2 client template
     * @return the cloned template
     */
    public OAuth2AppTemplate cloneOAuth2AppTemplate() {
        // Only the values set or chained here and the id and dates set below reach the new instance. Any
        // other field keeps its new-instance default: false for booleans, null for objects.
        OAuth2AppTemplateDb templateDb = new OAuth2AppTemplateDb();
        // These three values go in through plain setters before the chain starts. The chain's
        // result is then the OAuth2AppTemplate reference that receives the id and dates.
        templateDb.setDisplayUserConsent(isDisplayUserConsent());
        templateDb.setReturnFailureResponseOnAccessDenied(isReturnFailureResponseOnAccessDenied());
        templateDb.setTokenOverflowThreshold(getTokenOverflowThreshold());
        // getUuid is passed through, so the copy carries the same UUID as the original and the two
        // cannot be told apart by it.
        OAuth2AppTemplate oAuth2AppTemplate = templateDb
                .withAccessTokenIdleTTL(getAccessTokenTTL())
                .withAppProductId(getAppProductId())
                .withGrantTypes(getGrantTypes())
                .withRedirectUri(getRedirectUri())
                .withRefreshTokenIdleTTL(getRefreshTokenIdleTTL())
                .withRefreshTokenTTL(getRefreshTokenTTL())
                .withScopes(getScopes())
                .withTenantId(getTenantId())
                .withUuid(getUuid())
                .withEnableAccessTokenFingerprint(isEnableAccessTokenFingerprint())
                .withFingerprintNetworkRange(getFingerprintNetworkRange());
        // Copying the id and both dates gives the copy the original row's identity rather than the
        // look of a new, unsaved template.
        oAuth2AppTemplate.setId(getId());
        oAuth2AppTemplate.setCreatedDate(getCreatedDate());
        oAuth2AppTemplate.setModifiedDate(getModifiedDate());
        return oAuth2AppTemplate;
    }
}
