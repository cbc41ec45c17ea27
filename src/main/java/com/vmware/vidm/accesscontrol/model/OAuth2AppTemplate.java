/*
 * Defines the mutable model of an OAuth2 app template: tenant, a numeric id and a UUID, product
 * id, grant types, scopes, redirect URI, consent and failure-response flags, token TTLs and
 * fingerprint settings. Jakarta Bean Validation constraints sit on the getters, so a validator
 * checks the values the getters return and reports the message keys declared at the top. The with*
 * defaults each call one setter and return the same instance, so setup can be chained before
 * validation or saving.
 */
package com.vmware.vidm.accesscontrol.model;

import com.vmware.vidm.accesscontrol.model.validator.RedirectUrl;
import com.vmware.vidm.accesscontrol.model.validator.SingleLineText;
import com.vmware.vidm.audit.annotations.Identifier;
import com.vmware.vidm.audit.annotations.ObjectName;
import com.vmware.vidm.audit.annotations.OrganizationId;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.UUID;

@Nonnull
public interface OAuth2AppTemplate extends Versioned {
    /**
     * Each key is passed as the message of a constraint below, so a failed check reports this
     * string.
     */
    String MSG_REQUIRED_APP_PRODUCT_ID = "oauth2.apptemplate.required.field.appproductid";
    String MSG_INVALID_APP_PRODUCT_ID = "oauth2.apptemplate.invalid.field.appproductid";
    String MSG_INVALID_GRANT_TYPES = "oauth2.apptemplate.invalid.field.granttypes";
    String MSG_REQUIRED_GRANT_TYPES = "oauth2.apptemplate.required.field.granttypes";
    String MSG_INVALID_SCOPES = "oauth2.apptemplate.invalid.field.scopes";
    String MSG_REQUIRED_SCOPES = "oauth2.apptemplate.required.field.scopes";
    String MSG_REQUIRED_REDIRECT_URI = "oauth2.apptemplate.required.field.redirect.uri";
    String MSG_INVALID_REDIRECT_URI = "oauth2.apptemplate.invalid.redirect.uri";

    int APP_PRODUCT_ID_MAX_LENGTH = 255;
    int GRANT_TYPES_MAX_LENGTH = 1024;
    int SCOPES_MAX_LENGTH = 1024;

    @OrganizationId
    String getTenantId();

    void setTenantId(String tenantId);

    @Identifier(isPrimaryKey = true, unique = Identifier.Scope.GLOBAL)
    Integer getId();

    void setId(Integer id);

    @Identifier(unique = Identifier.Scope.GLOBAL)
    UUID getUuid();

    void setUuid(UUID uuid);

    @Size(max = APP_PRODUCT_ID_MAX_LENGTH, message = MSG_INVALID_APP_PRODUCT_ID)
    @NotBlank(message = MSG_REQUIRED_APP_PRODUCT_ID)
    @SingleLineText(message = MSG_INVALID_APP_PRODUCT_ID)
    @ObjectName
    String getAppProductId();

    void setAppProductId(String appProductId);

    @Size(max = GRANT_TYPES_MAX_LENGTH, message = MSG_INVALID_GRANT_TYPES)
    @NotBlank(message = MSG_REQUIRED_GRANT_TYPES)
    @SingleLineText(message = MSG_INVALID_GRANT_TYPES)
    String getGrantTypes();

    void setGrantTypes(String grantTypes);

    @Size(max = SCOPES_MAX_LENGTH, message = MSG_INVALID_SCOPES)
    @NotBlank(message = MSG_REQUIRED_SCOPES)
    @SingleLineText(message = MSG_INVALID_SCOPES)
    String getScopes();

    void setScopes(String scopes);

    @NotBlank(message = MSG_REQUIRED_REDIRECT_URI)
    @RedirectUrl(message = MSG_INVALID_REDIRECT_URI)
    String getRedirectUri();

    void setRedirectUri(@Nullable String redirectUri);

    boolean isDisplayUserConsent();

    void setDisplayUserConsent(boolean displayUserConsent);

    void setReturnFailureResponseOnAccessDenied(boolean returnFailureResponseOnAccessDenied);

    boolean isReturnFailureResponseOnAccessDenied();

    /**
     * The TTLs are boxed Integers, so null can be stored. No constraint here bounds them or orders
     * the refresh idle TTL against the refresh TTL.
     */
    void setAccessTokenTTL(Integer accessTokenTTL);

    Integer getAccessTokenTTL();

    void setRefreshTokenTTL(Integer refreshTokenTTL);

    Integer getRefreshTokenTTL();

    void setRefreshTokenIdleTTL(Integer refreshTokenIdleTTL);

    Integer getRefreshTokenIdleTTL();

    boolean isEnableAccessTokenFingerprint();

    void setEnableAccessTokenFingerprint(boolean enableAccessTokenFingerprint);

    UUID getFingerprintNetworkRange();

    void setFingerprintNetworkRange(UUID fingerprintNetworkRange);

    Integer getTokenOverflowThreshold();

    void setTokenOverflowThreshold(Integer tokenOverflowThreshold);

    /**
     * This mutates this instance and returns it rather than a copy. Call cloneOAuth2AppTemplate
     * first when the original must stay unchanged.
     */
    default OAuth2AppTemplate withUuid(UUID uuid) {
        setUuid(uuid);
        return this;
    }

    default OAuth2AppTemplate withTenantId(String tenantId) {
        setTenantId(tenantId);
        return this;
    }

    default OAuth2AppTemplate withAppProductId(String appProductIdId) {
        setAppProductId(appProductIdId);
        return this;
    }

    default OAuth2AppTemplate withScopes(@Nonnull String scopes) {
        setScopes(scopes);
        return this;
    }

    default OAuth2AppTemplate withGrantTypes(@Nonnull String grantTypes) {
        setGrantTypes(grantTypes);
        return this;
    }

    default OAuth2AppTemplate withRedirectUri(@Nullable String redirectUri) {
        setRedirectUri(redirectUri);
        return this;
    }

    default OAuth2AppTemplate withRefreshTokenTTL(@Nonnull Integer refreshTokenTTL) {
        setRefreshTokenTTL(refreshTokenTTL);
        return this;
    }

    default OAuth2AppTemplate withRefreshTokenIdleTTL(@Nonnull Integer refreshTokenIdleTTL) {
        setRefreshTokenIdleTTL(refreshTokenIdleTTL);
        return this;
    }

    /**
     * The value is stored through setAccessTokenTTL, so getAccessTokenTTL returns it.
     */
    default OAuth2AppTemplate withAccessTokenIdleTTL(@Nonnull Integer accessTokenTTL) {
        setAccessTokenTTL(accessTokenTTL);
        return this;
    }

    /**
     * The Boolean is unboxed for the primitive setter, so passing null throws
     * NullPointerException.
     */
    default OAuth2AppTemplate withEnableAccessTokenFingerprint(@Nonnull Boolean isEnableAccessTokenFingerprint) {
        setEnableAccessTokenFingerprint(isEnableAccessTokenFingerprint);
        return this;
    }

    default OAuth2AppTemplate withFingerprintNetworkRange(@Nonnull UUID fingerprintNetworkRange) {
        setFingerprintNetworkRange(fingerprintNetworkRange);
        return this;
    }

    OAuth2AppTemplate cloneOAuth2AppTemplate();
}
