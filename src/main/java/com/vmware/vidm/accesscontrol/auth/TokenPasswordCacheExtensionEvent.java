/*
 * Carries a tenant id, a parent token id, access and refresh token ids, a grant type and two
 * expiry values as a media type body whose type string is MEDIA_TYPE_NAME. Fields are filled
 * either through the plain setters or through the fluent with* methods, which write the same
 * fields and return the same instance so calls can be chained. Equality and hashing both combine
 * the superclass state with all seven fields, so two events match in a set or map only when every
 * one of those values matches.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TokenPasswordCacheExtensionEvent extends AbstractMediaType {
    /**
     * Media type string that identifies this body's format; it is a fixed public constant, so
     * changing it changes the type every consumer of this class sees.
     */
    public static final String MEDIA_TYPE_NAME =
            "application/vnd.vmware.horizon.manager.token.expiry+json";

    private String tenantId;

    private String parentTokenId;

    private String accessTokenId;

    /**
     * Marked NOT_REQUIRED in the schema, unlike the other ids, so it may stay null when only an
     * access token id is set.
     */
    private String refreshTokenId;

    /**
     * Primitive long, so an unset expiry reads as 0 and cannot be told apart from an explicit
     * zero.
     */
    private long accessTokenExpiryInEpochSeconds;

    private String grantType;

    /**
     * Also a primitive long defaulting to 0, which is what an event without a refresh token
     * carries unless a value is set.
     */
    private long refreshTokenExpiryInEpochSeconds;

    @Schema(description = "Tenant id of the token's generated", example = "\"example\"",
            requiredMode = Schema.RequiredMode.REQUIRED)
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Schema(description = "Token Id of the parent token used for crating access / refresh token",
            example = "\"d24afa39-05a1-433f-8aa9-ad41c9a3d394\"",
            requiredMode = Schema.RequiredMode.REQUIRED)
    public String getParentTokenId() {
        return parentTokenId;
    }

    public void setParentTokenId(String parentTokenId) {
        this.parentTokenId = parentTokenId;
    }

    @Schema(description = "Token Id of the generated Access token",
            example = "\"a13afa39-05a1-433f-8aa9-ad41c9a3d309\"",
            requiredMode = Schema.RequiredMode.REQUIRED)
    public String getAccessTokenId() {
        return accessTokenId;
    }

    public void setAccessTokenId(String accessTokenId) {
        this.accessTokenId = accessTokenId;
    }

    @Schema(description = "Token Id of the generated Refresh token",
            example = "\"cc3afa39-05a1-433f-8aa9-ad41c9a3d540\"",
            requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    public String getRefreshTokenId() {
        return refreshTokenId;
    }

    public void setRefreshTokenId(String refreshTokenId) {
        this.refreshTokenId = refreshTokenId;
    }

    @Schema(description = "Expiry timestamp when access token expire in UTC. Whichever is latter",
            example = "\"1590695727\"")
    public long getAccessTokenExpiryInEpochSeconds() {
        return accessTokenExpiryInEpochSeconds;
    }

    public void setAccessTokenExpiryInEpochSeconds(long accessTokenExpiryInEpochSeconds) {
        this.accessTokenExpiryInEpochSeconds = accessTokenExpiryInEpochSeconds;
    }

    @Schema(description = "Grant used for issuing the token.",
            allowableValues = "authorization_code,refresh_token",
            example = "\"refresh_token\"")
    public String getGrantType() {
        return grantType;
    }

    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }

    @Schema(description = "Expiry timestamp when refresh token expire in UTC. Whichever is latter",
            example = "\"1590695727\"")
    public long getRefreshTokenExpiryInEpochSeconds() {
        return refreshTokenExpiryInEpochSeconds;
    }

    public void setRefreshTokenExpiryInEpochSeconds(long refreshTokenExpiryInEpochSeconds) {
        this.refreshTokenExpiryInEpochSeconds = refreshTokenExpiryInEpochSeconds;
    }

    /**
     * Mutates this object and returns it rather than a copy, so a chain such as new
     * event().withTenantId(t).withGrantType(g) fills one instance.
     */
    public TokenPasswordCacheExtensionEvent withTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public TokenPasswordCacheExtensionEvent withParentTokenId(String parentTokenId) {
        this.parentTokenId = parentTokenId;
        return this;
    }

    public TokenPasswordCacheExtensionEvent withAccessTokenId(String accessTokenId) {
        this.accessTokenId = accessTokenId;
        return this;
    }

    public TokenPasswordCacheExtensionEvent withRefreshTokenId(String refreshTokenId) {
        this.refreshTokenId = refreshTokenId;
        return this;
    }

    /**
     * Takes the value under a different parameter name but writes the same field as
     * setAccessTokenExpiryInEpochSeconds.
     */
    public TokenPasswordCacheExtensionEvent withAccessTokenExpiryInEpochSeconds(long expiryInEpochSeconds) {
        accessTokenExpiryInEpochSeconds = expiryInEpochSeconds;
        return this;
    }

    public TokenPasswordCacheExtensionEvent withGrantType(String grantType) {
        this.grantType = grantType;
        return this;
    }

    public TokenPasswordCacheExtensionEvent withRefreshTokenExpiryInEpochSeconds(long refreshTokenExpiryInEpochSeconds) {
        this.refreshTokenExpiryInEpochSeconds = refreshTokenExpiryInEpochSeconds;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact runtime classes, so an instance of a subclass never equals an instance of
        // this class even with identical fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TokenPasswordCacheExtensionEvent that = (TokenPasswordCacheExtensionEvent) o;
        // appendSuper folds the superclass equals result in first; if it is false, isEquals
        // returns false whatever the seven field comparisons give.
        return new EqualsBuilder().appendSuper(super.equals(o))
                .append(accessTokenExpiryInEpochSeconds, that.accessTokenExpiryInEpochSeconds)
                .append(refreshTokenExpiryInEpochSeconds, that.refreshTokenExpiryInEpochSeconds)
                .append(grantType, that.grantType)
                .append(tenantId, that.tenantId)
                .append(parentTokenId, that.parentTokenId)
                .append(accessTokenId, that.accessTokenId)
                .append(refreshTokenId, that.refreshTokenId)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires an odd, non-zero seed and multiplier, which 17 and 37 are; it
        // hashes the same fields equals compares, so equal events always produce the same hash.
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(grantType)
                .append(tenantId)
                .append(parentTokenId)
                .append(accessTokenId)
                .append(refreshTokenId)
                .append(accessTokenExpiryInEpochSeconds)
                .append(refreshTokenExpiryInEpochSeconds)
                .toHashCode();
    }
}
