/*
 * Defines the mutable model of an OAuth2 client: identifiers, tenant, secrets, redirect URIs,
 * token lifetimes, secret rotation and retirement settings, and attached claims, rule sets and
 * metadata. Grant types and scopes are each held as a single string. Jakarta Bean Validation
 * constraints on the getters, and on some setter parameters, check the values and report the
 * message keys declared at the top. The with* defaults call one setter and return the same
 * instance for chaining. grantTypes() and scopes() split the stored strings on whitespace for
 * callers that work per entry.
 */
package com.vmware.vidm.accesscontrol.model;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.vmware.vidm.accesscontrol.model.validator.EnumValue;
import com.vmware.vidm.accesscontrol.model.validator.RedirectUrl;
import com.vmware.vidm.audit.annotations.Encrypted;
import com.vmware.vidm.audit.annotations.Identifier;
import com.vmware.vidm.audit.annotations.OrganizationId;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

@Nonnull
public interface OAuth2Client extends Versioned {
    /**
     * These strings are passed as constraint messages below, and a failed check reports the key as
     * given.
     */
    String MSG_REQUIRED_CLIENT_ID = "oauth2.required.client.id";
    String MSG_REQUIRED_SCOPE = "oauth2.required.scope";
    String MSG_REQUIRED_GRANT_TYPE = "oauth2.required.grant.type";

    String MSG_INVALID_CLIENT_ID = "oauth2.client.invalid.id";
    String MSG_INVALID_DISPLAY_NAME = "oauth2.invalid.display.name";
    String MSG_INVALID_DESCRIPTION = "oauth2.invalid.description";
    String MSG_INVALID_SCOPE = "oauth2.invalid.scope";
    String MSG_INVALID_GRANT_TYPE = "oauth2.invalid.grant.type";
    String MSG_INVALID_REDIRECT_URL = "oauth2.client.invalid.redirect.url";
    String MSG_INVALID_POST_LOGOUT_REDIRECT_URL = "oauth2.client.invalid.post.logout.redirect.url";

    String MSG_INVALID_CLIENT_DISPLAY_NAME = "oauth2.client.invalid.display.name";
    String MSG_INVALID_CLIENT_DISPLAY_NAME_LENGTH = "oauth2.client.invalid.display.name.length";
    String MSG_INVALID_CLIENT_TYPE = "oauth2.client.invalid.type";

    int NAME_CLIENT_ID_MAX_LENGTH = 255;

    int STRING_LIST_MAX_LENGTH = 1024;

    UUID getUuid();

    void setClientType(String clientType);

    @EnumValue(enumClass = ClientType.class, message = MSG_INVALID_CLIENT_TYPE)
    String getClientType();

    void setUuid(UUID uuid);

    String getLegacyUserIdentifier();

    /**
     * This overload takes a numeric user id and a UUID. How the pair becomes the string returned
     * by getLegacyUserIdentifier is decided by the implementation.
     */
    void setLegacyUserIdentifier(int userId, UUID userUuid);

    void setLegacyUserIdentifier(String legacyUserIdentifier);

    LocalDateTime getPrimarySecretAutoRetiresAt();

    void setPrimarySecretAutoRetiresAt(@Nullable LocalDateTime primarySecretAutoRetiresAt);

    @Identifier(isPrimaryKey = true, unique = Identifier.Scope.GLOBAL)
    Integer getId();

    void setId(Integer id);

    String getClientId();

    void setClientId(String clientId);

    @OrganizationId
    String getTenantId();

    void setTenantId(String tenantId);

    Integer getOauth2AppTemplateId();

    void setOauth2AppTemplateId(Integer oauth2AppTemplateId);

    @Size(max = 255, message = MSG_INVALID_DISPLAY_NAME)
    String getDisplayName();

    void setDisplayName(String displayName);

    @Size(max = 255, message = MSG_INVALID_DESCRIPTION)
    String getDescription();

    void setDescription(String description);

    /**
     * All three secrets are nullable, so a client may hold none of them.
     */
    @Encrypted
    @Nullable
    String getSecret();

    void setSecret(@Nullable String secret);

    @Encrypted
    @Nullable
    String getSecondarySecret();

    void setSecondarySecret(@Nullable String secondarySecret);

    @Nullable
    @Encrypted
    String getActivationSecret();

    void setActivationSecret(@Nullable String activationSecret);

    String getUserDeviceId();

    void setUserDeviceId(String userDeviceId);

    @RedirectUrl(message = MSG_INVALID_POST_LOGOUT_REDIRECT_URL)
    String getPostLogoutRedirectUri();

    /**
     * The constraint on the getter is repeated on the setter parameter. A parameter constraint is
     * checked only when method validation intercepts the call, while the getter constraint applies
     * when the whole object is validated.
     */
    void setPostLogoutRedirectUri(
            @Nullable @RedirectUrl(message = MSG_INVALID_POST_LOGOUT_REDIRECT_URL) String postLogoutRedirectUri);

    @NotBlank(message = MSG_REQUIRED_SCOPE)
    @Size(max = STRING_LIST_MAX_LENGTH, message = MSG_INVALID_SCOPE)
    String getScopes();

    void setScopes(@Nullable String scopes);

    /**
     * Grant types are likewise required: blank fails with MSG_REQUIRED_GRANT_TYPE and over-long
     * fails with MSG_INVALID_GRANT_TYPE. A null here also makes grantTypes() throw.
     */
    @NotBlank(message = MSG_REQUIRED_GRANT_TYPE)
    @Size(max = STRING_LIST_MAX_LENGTH, message = MSG_INVALID_GRANT_TYPE)
    String getGrantTypes();

    void setGrantTypes(@Nullable String grantTypes);

    @RedirectUrl(message = MSG_INVALID_REDIRECT_URL)
    String getRedirectUri();

    void setRedirectUri(@Nullable @RedirectUrl(message = MSG_INVALID_REDIRECT_URL) String redirectUri);

    boolean isDisplayUserConsent();

    void setDisplayUserConsent(boolean displayUserConsent);

    boolean isReturnFailureResponseOnAccessDenied();

    void setReturnFailureResponseOnAccessDenied(boolean returnFailureResponseOnAccessDenied);

    boolean getIsInternal();

    void setIsInternal(boolean isInternal);

    /**
     * Gets the isInheritanceAllowed flag for the client.
     *
     * @return isInheritanceAllowed flag
     */
    Boolean getIsInheritanceAllowed();

    /**
     * Sets the isInheritanceAllowed flag for the client.
     *
     * @param isInheritanceAllowed The isInheritanceAllowed flag to set
     */
    void setIsInheritanceAllowed(Boolean isInheritanceAllowed);

    /**
     * The access token TTL is a primitive int, so an unset value reads as 0 rather than null. The
     * refresh token TTLs are boxed and may be null.
     */
    int getAccessTokenTTL();

    void setAccessTokenTTL(int accessTokenTTL);

    Integer getRefreshTokenTTL();

    void setRefreshTokenTTL(@Nullable Integer refreshTokenTTL);

    Integer getRefreshTokenIdleTTL();

    void setRefreshTokenIdleTTL(@Nullable Integer refreshTokenIdleTTL);

    @Nullable
    Integer getMigratedActivationTokenId();

    void setMigratedActivationTokenId(@Nullable Integer migratedActivationTokenId);

    boolean isEnableAccessTokenFingerprint();

    void setEnableAccessTokenFingerprint(boolean enableAccessTokenFingerprint);

    UUID getFingerprintNetworkRange();

    void setFingerprintNetworkRange(UUID fingerprintNetworkRange);

    boolean getIsOIDCClient();

    void setIsOIDCClient(boolean isOIDCClient);

    boolean isRotateSecret();

    void setRotateSecret(boolean rotateSecret);

    Integer getPrimarySecretAutoRetireDuration();

    void setPrimarySecretAutoRetireDuration(@Nullable Integer primarySecretAutoRetireDuration);

    @Nullable
    List<@Valid AdditionalClaim> getAdditionalClaims();

    void setAdditionalClaims(List<AdditionalClaim> additionalClaims);

    List<UUID> getRuleSetIds();

    void setRuleSetIds(@Nullable List<UUID> ruleSetIds);

    String obtainSecretLength();

    boolean isPkceEnforced();

    void setPkceEnforced(boolean pkceEnforced);

    boolean isPublicClient();

    void setPublicClient(boolean publicClient);

    boolean isVcfApp();

    void setVcfApp(boolean vcfApp);

    /**
     * As with claims, each ClientMetadata element is validated and a null list is skipped.
     */
    @Nullable
    List<@Valid ClientMetadata> getMetadata();

    void setMetadata(final List<ClientMetadata> metadata);

    String getAllowedTenants();

    void setAllowedTenants(String allowedTenants);

    default OAuth2Client withUuid(UUID uuid) {
        setUuid(uuid);
        return this;
    }

    boolean isUsernameIncludesDomain();

    void setUsernameIncludesDomain(boolean usernameIncludesDomain);

    LocalDateTime getLastSecretRotatedAt();

    void setLastSecretRotatedAt(LocalDateTime lastSecretRotatedAt);

    Integer getSecretTTL();

    void setSecretTTL(Integer secretTTL);

    Integer getTokenOverflowThreshold();

    void setTokenOverflowThreshold(Integer tokenOverflowThreshold);

    default OAuth2Client withClientId(String clientId) {
        setClientId(clientId);
        return this;
    }

    default OAuth2Client withTenantId(String tenantId) {
        setTenantId(tenantId);
        return this;
    }

    default OAuth2Client withDisplayName(String name) {
        setDisplayName(name);
        return this;
    }

    /**
     * This replaces the whole grant types string, so passing one grant type drops any already set.
     * To keep several, pass them whitespace-separated, as grantTypes() expects, e.g.
     * "authorization_code refresh_token".
     */
    default OAuth2Client withGrantType(String grantType) {
        setGrantTypes(grantType);
        return this;
    }

    default OAuth2Client withSecret(String secret) {
        setSecret(secret);
        return this;
    }

    default OAuth2Client withSecondarySecret(@Nullable String secondarySecret) {
        setSecondarySecret(secondarySecret);
        return this;
    }

    /**
     * This replaces the whole scopes string, so several scopes must be passed together, separated
     * by whitespace.
     */
    default OAuth2Client withScope(String scope) {
        setScopes(scope);
        return this;
    }

    default OAuth2Client withAccessTokenTTL(int accessTokenTTL) {
        setAccessTokenTTL(accessTokenTTL);
        return this;
    }

    default OAuth2Client withRefreshTokenTTL(Integer refreshTokenTTL) {
        setRefreshTokenTTL(refreshTokenTTL);
        return this;
    }

    default OAuth2Client withRefreshTokenIdleTTL(Integer refreshTokenIdleTTL) {
        setRefreshTokenIdleTTL(refreshTokenIdleTTL);
        return this;
    }

    default OAuth2Client withRedirectUri(String redirectUri) {
        setRedirectUri(redirectUri);
        return this;
    }

    default OAuth2Client withDescription(String description) {
        setDescription(description);
        return this;
    }

    /**
     * Both withDeviceId and withUserDeviceId write the same userDeviceId field.
     */
    default OAuth2Client withDeviceId(String deviceId) {
        setUserDeviceId(deviceId);
        return this;
    }

    default OAuth2Client withOAuth2AppTemplateId(Integer templateId) {
        setOauth2AppTemplateId(templateId);
        return this;
    }

    default OAuth2Client withActivationSecret(@Nullable String activationSecret) {
        setActivationSecret(activationSecret);
        return this;
    }

    default OAuth2Client withIsOIDCClient(boolean isOIDCClient) {
        setIsOIDCClient(isOIDCClient);
        return this;
    }

    default OAuth2Client withLegacyUserIdentifier(int userId, UUID userUuid) {
        setLegacyUserIdentifier(userId, userUuid);
        return this;
    }

    default OAuth2Client withUserDeviceId(String userDeviceId) {
        setUserDeviceId(userDeviceId);
        return this;
    }

    /**
     * The primitive argument is boxed for the Boolean setter, so this path never stores null. Call
     * setIsInheritanceAllowed directly to store null.
     */
    default OAuth2Client withIsInheritanceAllowed(boolean isInheritanceAllowed) {
        setIsInheritanceAllowed(isInheritanceAllowed);
        return this;
    }

    OAuth2Client cloneOAuth2Client();

    default OAuth2Client withMigratedActivationTokenId(@Nullable Integer migratedActivationTokenId) {
        setMigratedActivationTokenId(migratedActivationTokenId);
        return this;
    }

    default OAuth2Client withRotateSecret(boolean rotateSecret) {
        setRotateSecret(rotateSecret);
        return this;
    }

    default OAuth2Client withDisplayUserConsent(boolean displayUserConsent) {
        setDisplayUserConsent(displayUserConsent);
        return this;
    }

    default OAuth2Client withPostLogoutRedirectUri(String postLogoutRedirectUri) {
        setPostLogoutRedirectUri(postLogoutRedirectUri);
        return this;
    }

    /**
     * The Boolean is unboxed for the primitive setter, so null throws NullPointerException.
     */
    default OAuth2Client withEnableAccessTokenFingerprint(@Nonnull Boolean isEnableAccessTokenFingerprint) {
        setEnableAccessTokenFingerprint(isEnableAccessTokenFingerprint);
        return this;
    }

    default OAuth2Client withFingerprintNetworkRange(@Nonnull UUID fingerprintNetworkRange) {
        setFingerprintNetworkRange(fingerprintNetworkRange);
        return this;
    }

    default OAuth2Client withPrimarySecretAutoRetiresAt(@Nullable LocalDateTime primarySecretAutoRetiresAt) {
        setPrimarySecretAutoRetiresAt(primarySecretAutoRetiresAt);
        return this;
    }

    default OAuth2Client withPrimarySecretAutoRetireDuration(@Nullable Integer primarySecretAutoRetireDuration) {
        setPrimarySecretAutoRetireDuration(primarySecretAutoRetireDuration);
        return this;
    }

    default OAuth2Client withAdditionalClaims(List<AdditionalClaim> claims) {
        setAdditionalClaims(claims);
        return this;
    }

    default OAuth2Client withRuleSets(List<UUID> ruleSetIds) {
        setRuleSetIds(ruleSetIds);
        return this;
    }

    default OAuth2Client withIsUsernameIncludesDomain(boolean usernameIncludesDomain) {
        setUsernameIncludesDomain(usernameIncludesDomain);
        return this;
    }

    /**
     * Null throws NullPointerException on unboxing; the same applies to withPublicClient.
     */
    default OAuth2Client withPkceEnforced(@Nonnull Boolean pkceEnforced) {
        setPkceEnforced(pkceEnforced);
        return this;
    }

    default OAuth2Client withPublicClient(@Nonnull Boolean publicClient) {
        setPublicClient(publicClient);
        return this;
    }

    default OAuth2Client withAllowedTenants(String allowedTenants) {
        setAllowedTenants(allowedTenants);
        return this;
    }

    default OAuth2Client withLastSecretRotatedAt(LocalDateTime lastSecretRotatedAt) {
        setLastSecretRotatedAt(lastSecretRotatedAt);
        return this;
    }

    default OAuth2Client withSecretTTL(Integer secretTTL) {
        setSecretTTL(secretTTL);
        return this;
    }

    default OAuth2Client withMetadata(final List<ClientMetadata> metadata) {
        setMetadata(metadata);
        return this;
    }

    default OAuth2Client withTokenOverflowThreshold(Integer tokenOverflowThreshold) {
        setTokenOverflowThreshold(tokenOverflowThreshold);
        return this;
    }

    /**
     * A list of grant types the client supports, parsed from the whitespace-separated grant types.
     * @return List of GrantTypes
     */
    default List<GrantType> grantTypes() {
        // Splitting on any whitespace and dropping empty pieces handles leading, trailing and
        // repeated separators, so " authorization_code\t refresh_token " gives two names. Guava's
        // Splitter throws NullPointerException when getGrantTypes() returns null, so grant types
        // must be set before this is called.
        List<String> grants = Splitter.on(CharMatcher.whitespace())
                .omitEmptyStrings()
                .splitToList(getGrantTypes());

        // Each name is mapped through GrantType.convertToGrantType into a new list in the original
        // order. Duplicates are kept, so "password password" yields two entries.
        return grants.stream().map(GrantType::convertToGrantType)
                .collect(Collectors.toList());
    }

    /**
     * This is the same whitespace split as grantTypes(), returning the raw strings without
     * mapping. "openid  profile" gives ["openid", "profile"], and a null getScopes() throws
     * NullPointerException.
     */
    default List<String> scopes() {
        return Splitter.on(CharMatcher.whitespace())
                .omitEmptyStrings()
                .trimResults()
                .splitToList(getScopes());
    }
}
