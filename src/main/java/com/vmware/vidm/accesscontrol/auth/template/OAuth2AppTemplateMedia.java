/*
 * Holds one OAuth2 application template as a JSON media object and does no work beyond storing
 * values. Jackson annotations give some properties wire names that differ from their Java names,
 * and Swagger annotations document each property. Bean Validation constraints limit the template
 * id and the token overflow threshold. Callers fill an instance through the setters or Jackson and
 * read it back through the getters. equals and hashCode use the same fields plus the base class
 * state, so two instances are equal only when every field matches and their base state is equal.
 */
package com.vmware.vidm.accesscontrol.auth.template;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.validations.AllowedCharConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Schema(name = "OAuth2AppTemplate", description = "An OAuth2 Application Template")
public class OAuth2AppTemplateMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = "application/vnd.vmware.horizon.manager.oauth2apptemplate+json";
    /**
     * Characters accepted in the template id, handed to AllowedCharConstraint on getTemplateId; it
     * must stay a compile-time constant because an annotation attribute reads it.
     */
    public static final String SINGLE_CHAR_PATTERN_TEMPLATE_ID = "a-zA-Z0-9-_.@";
    private UUID id;
    /**
     * Travels in JSON as appProductId, not templateId, because the getter carries the JsonProperty
     * rename.
     */
    private String templateId;
    /**
     * The schema describes a space-separated, URL-encoded scope list; it is stored as one raw
     * string and never split or decoded here.
     */
    private String scope;
    /**
     * One space-separated string such as "authorization_code refresh_token", not a collection;
     * this class does not check its values against any set of grant types.
     */
    private String authGrantTypes;
    private String redirectUri;
    /**
     * Minutes according to the getter's schema; stored as given with no range check, and it may be
     * null.
     */
    private Integer accessTokenTTL;
    private Integer refreshTokenTTL;
    private Integer refreshTokenIdleTTL;
    /**
     * Appears in JSON as displayUserGrant; see the getter.
     */
    private Boolean displayUserConsent;
    private Boolean builtInTemplate;
    private Boolean returnFailureResponseOnAccessDenied;
    private Boolean enableAccessTokenFingerprint;
    /**
     * A network range referenced by UUID only; this class does not check that the range exists.
     */
    private UUID fingerprintNetworkRange;
    @JsonProperty("token_overflow_threshold")
    @Min(value = 2048, message = "oauth2.invalid.token.overflow.threshold.size")
    @Max(value = 7680, message = "oauth2.invalid.token.overflow.threshold.size")
    private Integer tokenOverflowThreshold;


    /**
     * Because the constraint sits on the getter, validation reads the value through this method;
     * max 255 and the character set above are the limits declared to AllowedCharConstraint.
     */
    @Schema(example = "\"example-app-template\"", description = "The name of the OAuth2 Application Template, Needs to be Unique in the Tenant.", requiredMode = Schema.RequiredMode.REQUIRED)
    @JsonProperty("appProductId")
    @AllowedCharConstraint(max = 255, allowedCharPattern = SINGLE_CHAR_PATTERN_TEMPLATE_ID, message = "oauth2.apptemplate.invalid.field.appproductid")
    public String getTemplateId() {
        return this.templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    @Schema(description = "Optional list of scopes separated by a space and is URL encoded. The scopes must be equivalent or a subset of the scopes defined in the OAuth2.0 client. Scopes that doesn't match any of the scopes defined in the OAuth2.0 client will be ignored. If omitted or empty, the scopes defined in the OAuth2.0 client will be used.", example = "\"profile\"")
    public String getScope() {
        return this.scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    @Schema(description =
            "Specifies the OAuth grant type the client is making. It must be one of the grant types that are defined in the OAuth2.0 client. Identity Broker supports the following standard grant types from the OAuth specifications: `authorization_code`, `password`, `client_credentials`, and `refresh_token`. It is also supports the following extended grand types:\n" +
                    "- `urn:ietf:params:oauth:grant-type:jwt-bearer` for JWTs authorization\n" +
                    "- `urn:ietf:params:oauth:grant-type:token-exchange` for token exchange operations\n" +
                    "- `urn:custom:vcf:params:oauth:grant-type:api-token` for API token authentication",
            example = "\"authorization_code refresh_token\"")
    public String getAuthGrantTypes() {
        return this.authGrantTypes;
    }

    public void setAuthGrantTypes(String authGrantTypes) {
        this.authGrantTypes = authGrantTypes;
    }

    @Schema(description = "Specifies the callback endpoint in your application that will receive the authorization code. It must match the redirect_uri defined in your OAuth2.0 client registration in Identity Broker. When sending the redirect_uri as a URL parameter it has to be URL encoded.")
    public String getRedirectUri() {
        return this.redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    @Schema(description = "The TTL in Minutes for how long the Access Token needs to be valid", example = "600")
    public Integer getAccessTokenTTL() {
        return this.accessTokenTTL;
    }

    public void setAccessTokenTTL(Integer accessTokenTTL) {
        this.accessTokenTTL = accessTokenTTL;
    }

    /**
     * The schema ties this to the refresh_token grant, but nothing here checks authGrantTypes, so
     * a value is kept even when that grant is absent.
     */
    @Schema(description = "The TTL in Minutes for how long the Refresh Token is valid. Applicable only if authGrantTypes includes \"refresh_token\".", example = "10080")
    public Integer getRefreshTokenTTL() {
        return this.refreshTokenTTL;
    }

    public void setRefreshTokenTTL(Integer refreshTokenTTL) {
        this.refreshTokenTTL = refreshTokenTTL;
    }

    @Schema(description = "The TTL in Minutes for how long a Refresh Token can be idle. Applicable only if authGrantTypes includes \"refresh_token\".", example = "6000")
    public Integer getRefreshTokenIdleTTL() {
        return this.refreshTokenIdleTTL;
    }

    public void setRefreshTokenIdleTTL(Integer refreshTokenIdleTTL) {
        this.refreshTokenIdleTTL = refreshTokenIdleTTL;
    }

    /**
     * Jackson merges this getter and setDisplayUserConsent into one property through their shared
     * implicit name, then writes and reads the whole property as displayUserGrant.
     */
    @Schema(description = "Indicates if a User grant is required", example = "false")
    @JsonProperty("displayUserGrant")
    public Boolean getDisplayUserConsent() {
        return this.displayUserConsent;
    }

    public void setDisplayUserConsent(Boolean displayUserConsent) {
        this.displayUserConsent = displayUserConsent;
    }

    @Schema(description = "Indicates if failure response need to be sent back to requested application", example = "false")
    @JsonProperty("returnFailureResponseOnAccessDenied")
    public Boolean isReturnFailureResponseOnAccessDenied() {
        return this.returnFailureResponseOnAccessDenied;
    }

    public void setReturnFailureResponseOnAccessDenied(Boolean returnFailureResponseOnAccessDenied) {
        this.returnFailureResponseOnAccessDenied = returnFailureResponseOnAccessDenied;
    }

    /**
     * READ_ONLY affects only the generated API document; setBuiltInTemplate still lets any caller
     * change the value.
     */
    @Schema(description = "Indicates if the Template is Built-In or not, when true, the Template is read only and can not be edited or deleted.", example = "false", accessMode = Schema.AccessMode.READ_ONLY)
    public Boolean isBuiltInTemplate() {
        return this.builtInTemplate;
    }

    public void setBuiltInTemplate(Boolean builtInTemplate) {
        this.builtInTemplate = builtInTemplate;
    }

    /**
     * The schema says the id is generated at creation, but setId accepts any UUID, null included.
     */
    @Schema(description = "Unique uuid to identify a template, it's auto-generated on template creation and cannot be updated.",example = "\"123e4567-e89b-12d3-a456-426655440000\"")
    @JsonProperty("id")
    public UUID getId() {
        return this.id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    /**
     * The schema calls true the default, yet the field starts as null and this getter returns it
     * unchanged.
     */
    @Schema(description = "Indicates if Access token fingerprint should be enabled for clients created from this template. Default value is true", example = "false")
    public Boolean getEnableAccessTokenFingerprint() {
        return this.enableAccessTokenFingerprint;
    }

    public void setEnableAccessTokenFingerprint(Boolean enableAccessTokenFingerprint) {
        this.enableAccessTokenFingerprint = enableAccessTokenFingerprint;
    }

    @Schema(description = "UUID of Network range to be associated with clients created from this template. ", example = "189bce63-ffda-437f-942a-5b0d0e4bf2a3")
    public UUID getFingerprintNetworkRange() {
        return this.fingerprintNetworkRange;
    }

    public void setFingerprintNetworkRange(UUID fingerprintNetworkRange) {
        this.fingerprintNetworkRange = fingerprintNetworkRange;
    }

    /**
     * Jackson joins this getter with the annotated field, so the property is read and written as
     * token_overflow_threshold.
     */
    @Schema(description = "Defines the maximum allowed size (in bytes) for access and ID tokens", example = "4096")
    public Integer getTokenOverflowThreshold() {
        return this.tokenOverflowThreshold;
    }

    public void setTokenOverflowThreshold(final Integer tokenOverflowThreshold) {
        this.tokenOverflowThreshold = tokenOverflowThreshold;
    }

    @Override
    public boolean equals(Object o) {
        // Same reference is equal at once, which skips the field-by-field comparison.
        if ( this == o ) return true;
        // Compares exact classes, so a subclass instance is never equal to a plain instance even
        // when every field matches.
        if ( o == null || o.getClass() != this.getClass() ) return false;

        OAuth2AppTemplateMedia that = ( OAuth2AppTemplateMedia ) o;

        // Each field is compared with equals, so null and Boolean.FALSE differ. Two templates that
        // differ only in displayUserConsent, null in one and false in the other, are not equal.
        return new EqualsBuilder()
                .appendSuper( super.equals( o ) )
                .append( id, that.id )
                .append( templateId, that.templateId )
                .append( scope, that.scope )
                .append( authGrantTypes, that.authGrantTypes )
                .append( redirectUri, that.redirectUri )
                .append( accessTokenTTL, that.accessTokenTTL )
                .append( refreshTokenTTL, that.refreshTokenTTL )
                .append( refreshTokenIdleTTL, that.refreshTokenIdleTTL )
                .append( displayUserConsent, that.displayUserConsent )
                .append( builtInTemplate, that.builtInTemplate )
                .append( returnFailureResponseOnAccessDenied, that.returnFailureResponseOnAccessDenied )
                .append( enableAccessTokenFingerprint, that.enableAccessTokenFingerprint )
                .append( fingerprintNetworkRange, that.fingerprintNetworkRange )
                .append( tokenOverflowThreshold, that.tokenOverflowThreshold )
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal instances always get equal hash codes;
        // HashCodeBuilder requires both seed numbers to be odd.
        return new HashCodeBuilder( 17, 37 )
                .appendSuper( super.hashCode() )
                .append( id )
                .append( templateId )
                .append( scope )
                .append( authGrantTypes )
                .append( redirectUri )
                .append( accessTokenTTL )
                .append( refreshTokenTTL )
                .append( refreshTokenIdleTTL )
                .append( displayUserConsent )
                .append( builtInTemplate )
                .append( returnFailureResponseOnAccessDenied )
                .append( enableAccessTokenFingerprint )
                .append( fingerprintNetworkRange )
                .append( tokenOverflowThreshold )
                .toHashCode();
    }
}
