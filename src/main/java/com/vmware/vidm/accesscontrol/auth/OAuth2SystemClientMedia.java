/*
 * Holds the settings of an OAuth 2.0 system client as a data object, adding an internal flag and a
 * nullable inheritance-allowed flag to the inherited client fields. Fields are set by plain
 * setters or by chained with-methods. The inherited with-methods are overridden only to narrow
 * their return type, so chains stay typed as this class. Equality and hashing add the two flags to
 * the parent's result.
 */
package com.vmware.vidm.accesscontrol.auth;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Schema(name = "OAuth2SystemClient", description = "OAuth 2.0 Client Settings")
public class OAuth2SystemClientMedia extends OAuth2ClientMedia {

    /**
     * Vendor media type string for this subtype; being a compile-time constant, it can appear in
     * annotation values.
     */
    public static final String SYSTEM_CLIENT_MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.oauth2Operatorclient+json";

    private boolean isInternal;
    /**
     * Boxed, unlike isInternal: it defaults to false, but the setter can store null. equals and
     * hashCode accept that, since EqualsBuilder and HashCodeBuilder treat null as a value.
     */
    private Boolean isInheritanceAllowed = false;

    /**
     * The get-prefixed accessor yields bean property isInternal; an is-prefixed boolean accessor
     * would expose it as internal instead.
     */
    @Schema(description = "indicates whether a client is internal. Default is 'false", example = "true")
    public boolean getIsInternal() {
        return isInternal;
    }

    public void setIsInternal(boolean isInternal) {
        this.isInternal = isInternal;
    }

    @Schema(description = "indicates whether a client is global. Default is 'false", example = "true")
    public Boolean getIsInheritanceAllowed() {
        return isInheritanceAllowed;
    }

    /**
     * Accepts null, so callers reading getIsInheritanceAllowed must not unbox it without a null
     * check. withIsInheritanceAllowed takes a primitive and so can only set true or false.
     */
    public void setIsInheritanceAllowed(Boolean isInheritanceAllowed) {
        this.isInheritanceAllowed = isInheritanceAllowed;
    }

    public OAuth2SystemClientMedia withIsInheritanceAllowed(final boolean isInheritanceAllowed) {
        this.isInheritanceAllowed = isInheritanceAllowed;
        return this;
    }

    public OAuth2SystemClientMedia withIsInternal(final boolean isInternal) {
        this.isInternal = isInternal;
        return this;
    }

    /**
     * The overrides below pass through to the parent and cast its result to this class, and the
     * cast depends on the parent returning this object. Without the override, a chain such as
     * withClientId(id).withIsInternal(true) would not compile.
     */
    @Override
    public OAuth2SystemClientMedia withClientId(final String clientId) {
        return (OAuth2SystemClientMedia) super.withClientId(clientId);
    }

    @Override
    public OAuth2SystemClientMedia withSecret(final String secret) {
        return (OAuth2SystemClientMedia) super.withSecret(secret);
    }

    @Override
    public OAuth2SystemClientMedia withScope(final String scope) {
        return (OAuth2SystemClientMedia) super.withScope(scope);
    }

    @Override
    public OAuth2SystemClientMedia withAuthGrantTypes(final String authGrantTypes) {
        return (OAuth2SystemClientMedia) super.withAuthGrantTypes(authGrantTypes);
    }

    @Override
    public OAuth2SystemClientMedia withRedirectUri(final String redirectUri) {
        return (OAuth2SystemClientMedia) super.withRedirectUri(redirectUri);
    }

    @Override
    public OAuth2SystemClientMedia withAccessTokenTTL(final int accessTokenTTL) {
        return (OAuth2SystemClientMedia) super.withAccessTokenTTL(accessTokenTTL);
    }

    @Override
    public OAuth2SystemClientMedia withRefreshTokenTTL(final int refreshTokenTTL) {
        return (OAuth2SystemClientMedia) super.withRefreshTokenTTL(refreshTokenTTL);
    }

    @Override
    public OAuth2SystemClientMedia withRefreshTokenIdleTTL(final int refreshTokenIdleTTL) {
        return (OAuth2SystemClientMedia) super.withRefreshTokenIdleTTL(refreshTokenIdleTTL);
    }

    @Override
    public OAuth2SystemClientMedia withDisplayName(final String displayName) {
        return (OAuth2SystemClientMedia) super.withDisplayName(displayName);
    }

    @Override
    public OAuth2SystemClientMedia withDisplayUserGrant(final boolean displayUserGrant) {
        return (OAuth2SystemClientMedia) super.withDisplayUserGrant(displayUserGrant);
    }

    @Override
    public OAuth2SystemClientMedia withActivationToken(final String activationToken) {
        return (OAuth2SystemClientMedia) super.withActivationToken(activationToken);
    }

    @Override
    public OAuth2SystemClientMedia withReturnFailureResponse(final boolean returnFailureResponse) {
        return (OAuth2SystemClientMedia) super.withReturnFailureResponse(returnFailureResponse);
    }

    @Override
    public OAuth2SystemClientMedia withIsOIDCClient(final boolean isOIDCClient) {
        return (OAuth2SystemClientMedia) super.withIsOIDCClient(isOIDCClient);
    }

    @Override
    public OAuth2SystemClientMedia withUserDeviceId(final String userDeviceId) {
        return (OAuth2SystemClientMedia) super.withUserDeviceId(userDeviceId);
    }

    @Override
    public OAuth2SystemClientMedia withEnableAccessTokenFingerprint(final Boolean isEnableAccessTokenFingerprint) {
        return (OAuth2SystemClientMedia) super.withEnableAccessTokenFingerprint(isEnableAccessTokenFingerprint);
    }

    @Override
    public OAuth2SystemClientMedia withFingerprintNetworkRange(final UUID networkRangeUUID) {
        return (OAuth2SystemClientMedia) super.withFingerprintNetworkRange(networkRangeUUID);
    }

    @Override
    public OAuth2SystemClientMedia withIsUsernameIncludesDomain(boolean usernameIncludesDomain) {
        return (OAuth2SystemClientMedia) super.withIsUsernameIncludesDomain(usernameIncludesDomain);
    }

    @Override
    public OAuth2SystemClientMedia withSecretTTL(Integer secretTTL) {
        return (OAuth2SystemClientMedia) super.withSecretTTL(secretTTL);
    }

    /**
     * Comparing getClass rather than using instanceof keeps a system client from ever equalling
     * another client subtype. The parent's fields are compared first via appendSuper, then the two
     * flags.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OAuth2SystemClientMedia that = (OAuth2SystemClientMedia) o;

        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(isInternal, that.isInternal)
                .append(isInheritanceAllowed, that.isInheritanceAllowed)
                .isEquals();
    }

    /**
     * Hashes exactly the fields equals compares, so a new field belongs in both; the seeds 17 and
     * 37 must stay odd and non-zero for HashCodeBuilder.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(isInternal)
                .append(isInheritanceAllowed)
                .toHashCode();
    }
}
