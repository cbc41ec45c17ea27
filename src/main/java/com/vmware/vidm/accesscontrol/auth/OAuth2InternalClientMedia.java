/*
 * Carries the settings of an OAuth 2.0 client as a data object. To the inherited client fields it
 * adds an internal flag and the UUID and numeric id of the service user tied to the client. Values
 * are set through plain setters or through chained with-methods. The inherited with-methods are
 * overridden only to narrow their return type, so a chain started on this type keeps returning it.
 * Equality and hash codes combine the parent's result with the three added fields, so instances
 * compare by value and can serve as map keys.
 */
package com.vmware.vidm.accesscontrol.auth;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Schema(name = "OAuth2InternalClient", description = "OAuth 2.0 Client Settings")
public class OAuth2InternalClientMedia extends OAuth2ClientMedia {

    /**
     * Vendor media type string for this subtype; as a compile-time constant it can be used inside
     * annotation values.
     */
    public static final String SERVICE_CLIENT_MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.oauth2InternalClient+json";

    /**
     * Primitive fields start at defaults: isInternal is false and idUser is 0 until set, so an
     * unset id cannot be told apart from id 0, while userUuid stays null until set.
     */
    private boolean isInternal;
    private String userUuid;
    private int idUser;

    /**
     * The get-prefixed name makes the bean property isInternal; renaming it to isInternal() would
     * change the property name to internal under bean naming rules.
     */
    @Schema(description = "indicates whether a client is internal. Default is 'false", example = "true")
    public boolean getIsInternal() {
        return isInternal;
    }

    public void setIsInternal(boolean isInternal) {
        this.isInternal = isInternal;
    }

    public OAuth2InternalClientMedia withIsInternal(final boolean isInternal) {
        this.isInternal = isInternal;
        return this;
    }

    @Schema(description = "User UUID of Service User")
    public String getUserUuid() {
        return userUuid;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    @Schema(description = "User Id of the Service User")
    public int getIdUser() {
        return idUser;
    }

    public void setIdUser(int idUser) {
        this.idUser = idUser;
    }

    public OAuth2InternalClientMedia withIdUser(int idUser) {
        this.idUser = idUser;
        return this;
    }

    public OAuth2InternalClientMedia withUserUuid(String userUuid) {
        this.userUuid = userUuid;
        return this;
    }

    /**
     * Unlike the other overrides, this goes through setRuleSetIds rather than the parent's
     * with-method, so it returns this directly with no cast.
     */
    @Override
    public OAuth2InternalClientMedia withRuleSetIds(List<UUID> ruleSetIds) {
        setRuleSetIds(ruleSetIds);
        return this;
    }

    /**
     * Each override below delegates to the parent and casts its result, and the cast holds only if
     * the parent returns this same object. A chain like new
     * OAuth2InternalClientMedia().withClientId(id).withIdUser(5) compiles only because of the
     * narrowed return type.
     */
    @Override
    public OAuth2InternalClientMedia withClientId(final String clientId) {
        return (OAuth2InternalClientMedia) super.withClientId(clientId);
    }

    @Override
    public OAuth2InternalClientMedia withSecret(final String secret) {
        return (OAuth2InternalClientMedia) super.withSecret(secret);
    }

    @Override
    public OAuth2InternalClientMedia withScope(final String scope) {
        return (OAuth2InternalClientMedia) super.withScope(scope);
    }

    @Override
    public OAuth2InternalClientMedia withAuthGrantTypes(final String authGrantTypes) {
        return (OAuth2InternalClientMedia) super.withAuthGrantTypes(authGrantTypes);
    }

    @Override
    public OAuth2InternalClientMedia withRedirectUri(final String redirectUri) {
        return (OAuth2InternalClientMedia) super.withRedirectUri(redirectUri);
    }

    @Override
    public OAuth2InternalClientMedia withAccessTokenTTL(final int accessTokenTTL) {
        return (OAuth2InternalClientMedia) super.withAccessTokenTTL(accessTokenTTL);
    }

    @Override
    public OAuth2InternalClientMedia withRefreshTokenTTL(final int refreshTokenTTL) {
        return (OAuth2InternalClientMedia) super.withRefreshTokenTTL(refreshTokenTTL);
    }

    @Override
    public OAuth2InternalClientMedia withRefreshTokenIdleTTL(final int refreshTokenIdleTTL) {
        return (OAuth2InternalClientMedia) super.withRefreshTokenIdleTTL(refreshTokenIdleTTL);
    }

    @Override
    public OAuth2InternalClientMedia withDisplayName(final String displayName) {
        return (OAuth2InternalClientMedia) super.withDisplayName(displayName);
    }

    @Override
    public OAuth2InternalClientMedia withDisplayUserGrant(final boolean displayUserGrant) {
        return (OAuth2InternalClientMedia) super.withDisplayUserGrant(displayUserGrant);
    }

    @Override
    public OAuth2InternalClientMedia withActivationToken(final String activationToken) {
        return (OAuth2InternalClientMedia) super.withActivationToken(activationToken);
    }

    @Override
    public OAuth2InternalClientMedia withReturnFailureResponse(final boolean returnFailureResponse) {
        return (OAuth2InternalClientMedia) super.withReturnFailureResponse(returnFailureResponse);
    }

    @Override
    public OAuth2InternalClientMedia withIsOIDCClient(final boolean isOIDCClient) {
        return (OAuth2InternalClientMedia) super.withIsOIDCClient(isOIDCClient);
    }

    @Override
    public OAuth2InternalClientMedia withUserDeviceId(final String userDeviceId) {
        return (OAuth2InternalClientMedia) super.withUserDeviceId(userDeviceId);
    }

    @Override
    public OAuth2InternalClientMedia withEnableAccessTokenFingerprint(final Boolean isEnableAccessTokenFingerprint) {
        return (OAuth2InternalClientMedia) super.withEnableAccessTokenFingerprint(isEnableAccessTokenFingerprint);
    }

    @Override
    public OAuth2InternalClientMedia withFingerprintNetworkRange(final UUID networkRangeUUID) {
        return (OAuth2InternalClientMedia) super.withFingerprintNetworkRange(networkRangeUUID);
    }

    @Override
    public OAuth2InternalClientMedia withIsUsernameIncludesDomain(boolean usernameIncludesDomain) {
        return (OAuth2InternalClientMedia) super.withIsUsernameIncludesDomain(usernameIncludesDomain);
    }

    @Override
    public OAuth2InternalClientMedia withSecretTTL(Integer secretTTL) {
        return (OAuth2InternalClientMedia) super.withSecretTTL(secretTTL);
    }

    @Override
    public OAuth2InternalClientMedia withTokenOverflowThreshold(Integer tokenOverflowThreshold) {
        return (OAuth2InternalClientMedia) super.withTokenOverflowThreshold(tokenOverflowThreshold);
    }

    /**
     * Comparing getClass means an instance never equals a parent-typed or sibling-subtype object,
     * even one with matching shared fields. appendSuper folds in the parent's comparison before
     * the three added fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OAuth2InternalClientMedia that = (OAuth2InternalClientMedia) o;

        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(isInternal, that.isInternal)
                .append(idUser, that.idUser)
                .append(userUuid, that.userUuid)
                .isEquals();
    }

    /**
     * Hashes the same three fields that equals compares, so equal objects hash alike; any new
     * field must be added to both. HashCodeBuilder requires both seeds to be odd, non-zero
     * numbers.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(isInternal)
                .append(userUuid)
                .append(idUser)
                .toHashCode();
    }
}
