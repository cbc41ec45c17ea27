/*
 * Holds the shared fields of an OAuth 2.0 client record, read from and written to JSON by the REST
 * layer, with Bean Validation constraints on the client id, display name and token overflow
 * threshold. Subclasses inherit the protected fields and plain accessors. No accessor checks or
 * derives anything, so rules stated only in the schema text, such as the idle TTL staying below
 * the refresh TTL, are not kept by this class. Some fields get snake_case JSON names through
 * @JsonProperty, while the rest keep camelCase names taken from their accessors.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.UUID;

/**
 *
 * OAuth 2.0 Client Abstract Media Type
 *
 */
public abstract class AbstractOAuth2ClientMedia extends AbstractMediaType {

    // alphanumeric (A-Z, a-z, 0-9), period (.), underscore (_), hyphen (-), space and at sign (@) characters
    public static final String SINGLE_CHAR_PATTERN_CLIENT_ID = "^[a-zA-Z0-9-_.@ ]*$";

    /**
     * Same expression as SINGLE_CHAR_PATTERN_CLIENT_ID but a separate constant, so editing one
     * leaves the other field's validation unchanged.
     */
    public static final String DISPLAY_NAME_PATTERN = "^[a-zA-Z0-9-_.@ ]*$";
    /**
     * Marked read-only in the published schema, but the public setter still lets any caller assign
     * it.
     */
    protected UUID id;
    @Size(max = 255, message = "oauth2.client.invalid.id.length")
    @Pattern(regexp = SINGLE_CHAR_PATTERN_CLIENT_ID, message = "oauth2.client.invalid.id")
    protected String clientId;
    /**
     * Unconstrained string; the getter returns whatever was stored, with no masking in this class.
     */
    protected String secret;
    /**
     * Primitive, so a request that omits it leaves 0. The nullable Integer TTLs that follow can
     * tell a missing value apart from zero.
     */
    protected int accessTokenTTL;
    protected Integer refreshTokenTTL;
    protected Integer refreshTokenIdleTTL;
    /**
     * Nullable and given in minutes by the schema text, while primarySecretAutoRetiresAt below is
     * a primitive long that reads 0 until it is set.
     */
    protected Integer primarySecretAutoRetireDuration;
    protected long primarySecretAutoRetiresAt;
    /**
     * NON_NULL leaves rotate_secret out of serialized JSON while the wrapper is null, so only an
     * explicit true or false is written.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("rotate_secret")
    protected Boolean rotateSecret;
    @JsonProperty("display_name")
    @Size(max = 255, message = "oauth2.client.invalid.display.name.length")
    @Pattern(regexp = DISPLAY_NAME_PATTERN, message = "oauth2.client.invalid.display.name")
    protected String displayName;
    /**
     * Like createdDate below, a primitive long that reads 0 until set, so a null check cannot
     * detect a missing value.
     */
    @JsonProperty("last_secret_rotated_at")
    protected long lastSecretRotatedAt;
    /**
     * Nullable and, per its schema, counted in seconds, unlike the minute-based TTLs above; the
     * example 5184000 is 5184000 / 86400 = 60 days.
     */
    @JsonProperty("secret_ttl")
    protected Integer secretTTL;
    @JsonProperty("created_date")
    protected long createdDate;
    /**
     * The getter and setter pass the same array reference, so a caller that edits the returned
     * array changes this object.
     */
    @JsonProperty("metadata")
    protected ClientMetadataTO[] metadata;

    /**
     * The bounds are inclusive and null is valid, so omitting the field passes. For example, 2048,
     * 4096 and 7680 pass, while 2047 or 8192 fail with
     * oauth2.invalid.token.overflow.threshold.size.
     */
    @JsonProperty("token_overflow_threshold")
    @Min(value = 2048L, message = "oauth2.invalid.token.overflow.threshold.size")
    @Max(value = 7680L, message = "oauth2.invalid.token.overflow.threshold.size")
    protected Integer tokenOverflowThreshold;

    @Schema(description = "Id of the client, it's auto-generated on client creation and cannot be " +
            "updated.", example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394", accessMode = Schema.AccessMode.READ_ONLY)
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    @Schema(description = "OAuth 2.0 Client identifier that the client uses to identify " +
            "itself during the OAuth2 exchanges. The client ID must contain only alphanumeric (A-Z, a-z, 0-9), " +
            "period (.), underscore (_), hyphen (-) and at sign (@) characters",
            example = "my-auth-grant-client1", requiredMode = Schema.RequiredMode.REQUIRED)
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Schema(description = "OAuth 2.0 Client secret (a string provided by an admin or a Identity Broker auto-generated string). " +
            "If secret string not provided, an auto-generated secret will be returned. For additional security, stored secret " +
            "will not be returned in get/update API responses " +
            "Public clients will not have any secret auto generated for them while confidential clients " +
            "will always have clientSecret.",
            example = "my-auth-grant-client1-secret")
    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    @Schema(description = "how long in minutes new access tokens issued to this client should live",
            example = "10080")
    public int getAccessTokenTTL() {
        return accessTokenTTL;
    }

    public void setAccessTokenTTL(int accessTokenTTL) {
        this.accessTokenTTL = accessTokenTTL;
    }

    @Schema(description = "how long in minutes new refresh tokens issued to this client should live. Only applicable if authGrantTypes includes " +
            "\"refresh_token\".",
            example = "525600")
    public Integer getRefreshTokenTTL() {
        return refreshTokenTTL;
    }

    public void setRefreshTokenTTL(Integer refreshTokenTTL) {
        this.refreshTokenTTL = refreshTokenTTL;
    }

    @Schema(description = "how long in minutes new refresh tokens issued to this client can be idle. " +
            "Only applicable if authGrantTypes includes " +
            "\"refresh_token\". Its value should be less than the refresh token TTL value",
            example = "525600")
    public Integer getRefreshTokenIdleTTL() {
        return refreshTokenIdleTTL;
    }

    public void setRefreshTokenIdleTTL(Integer refreshTokenIdleTTL) {
        this.refreshTokenIdleTTL = refreshTokenIdleTTL;
    }

    @Schema(description = "Indicates how long in minutes until primary secret will retire automatically. " +
            "Default value if left unspecified is 24 hours. This cannot be updated later on. Maximum allowed value is 7 days. " +
            "IMPORTANT! This field is read only for POST Calls, but can be set in PATCH requests.",
            example = "525600")
    public Integer getPrimarySecretAutoRetireDuration() {
        return primarySecretAutoRetireDuration;
    }

    public void setPrimarySecretAutoRetireDuration(Integer primarySecretAutoRetireDuration) {
        this.primarySecretAutoRetireDuration = primarySecretAutoRetireDuration;
    }

    @Schema(description = "Indicates expiry time of the primary secret if secret rotation was initiated for this client. " +
            "Expiry duration can be specied using primarySecretAutoRetireDuration when initiating rotation. Value is specified " +
            "in UTC timezone. This field is readonly")
    public long getPrimarySecretAutoRetiresAt() {
        return primarySecretAutoRetiresAt;
    }

    public void setPrimarySecretAutoRetiresAt(long primarySecretAutoRetiresAt) {
        this.primarySecretAutoRetiresAt = primarySecretAutoRetiresAt;
    }

    @Schema(description = "Indicates whether the update request initiates a client secret rotation.  Default is 'false' " +
            "If this flag is set and no secondary secret is provided in the request, an auto-generated secret will be returned. " +
            "Rotation will be completed automatically after primary_secret_auto_retire_duration" +
            " or can be invoked before this period explicitly using " +
            "endRotate api. Caution: Primary secret will auto-expire in 24 hours unless primary_secret_auto_retire_duration " +
            "is explicitly specified. " +
            "IMPORTANT! This field is read only for POST Calls, but can be set in PATCH requests.",
            example = "true")
    public Boolean isRotateSecret() {
        // Returns the wrapper, so a caller that unboxes it in a condition gets a
        // NullPointerException when the flag was never set.
        return rotateSecret;
    }

    public void setRotateSecret(Boolean rotateSecret) {
        this.rotateSecret = rotateSecret;
    }

    @Schema(description = "a friendly name this native app/device is remembered as. Set by the admin. It must contain only alphanumeric (A-Z, a-z, 0-9), " +
            "period (.), underscore (_), hyphen (-), space and at sign (@) characters",
            example = "\"my application client credentials oauth2 client\"")
    @JsonAlias({"rememberAs","displayName"})
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Schema(description = "Indicates the last time the secret was rotated", example = "1716224522", accessMode = Schema.AccessMode.READ_ONLY)
    public long getLastSecretRotatedAt() {
        return lastSecretRotatedAt;
    }

    public void setLastSecretRotatedAt(long lastSecretRotatedAt) {
        this.lastSecretRotatedAt = lastSecretRotatedAt;
    }

    @Schema(description = "Indicates the created time of the client", example = "1716224522",
            accessMode = Schema.AccessMode.READ_ONLY)
    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }


    @Schema(description = "Indicates after what time in seconds the secret must be rotated", example = "5184000")
    public Integer getSecretTTL() {
        return secretTTL;
    }

    public void setSecretTTL(Integer secretTTL) {
        this.secretTTL = secretTTL;
    }

    @Schema(description = "Metadata of the client which is a collection of key/value pairs")
    public ClientMetadataTO[] getMetadata() {
        return this.metadata;
    }

    public void setMetadata(final ClientMetadataTO[] metadata) {
        this.metadata = metadata;
    }

    @Schema(description = "Defines the maximum allowed size (in bytes) for access and ID tokens", example = "4096")
    public Integer getTokenOverflowThreshold() {
        return tokenOverflowThreshold;
    }

    public void setTokenOverflowThreshold(final Integer tokenOverflowThreshold) {
        this.tokenOverflowThreshold = tokenOverflowThreshold;
    }

    @Override
    public boolean equals(Object o) {
        // Delegates to AbstractMediaType, so none of the fields declared in this class take part
        // in equality. Two clients that differ only in clientId or secret compare however the
        // superclass decides.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Also delegates, matching equals, so the equals/hashCode contract rests on the superclass
        // alone.
        return super.hashCode();
    }
}
