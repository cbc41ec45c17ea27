/*
 * Holds the settings of one OAuth 2.0 client as a mutable bean. It adds scopes, grant types,
 * redirect URIs, a secondary secret, fingerprinting, extra claims, rule sets and PKCE/public flags
 * to the fields inherited from the base client media. Values come in through the setters, as a
 * JSON mapper uses them, or through the with-methods, which each set one field and return the same
 * instance so calls can be chained. Several with-methods write inherited fields such as clientId,
 * secret and the TTLs, so one chain can fill the whole object. Defaults come only from the field
 * initializers, and equality and hashing are left to the base class.
 */
package com.vmware.vidm.accesscontrol.auth;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.vidm.accesscontrol.AbstractOAuth2ClientMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

@Schema(name = "OAuth2Client", description = "OAuth 2.0 Client Settings")
public class OAuth2ClientMedia extends AbstractOAuth2ClientMedia {
   /**
    * Vendor-specific JSON media type string for this representation; it is only a constant and
    * plays no part in how fields are read or written.
    */
   public static final String MEDIA_TYPE_NAME =
         "application/vnd.vmware.horizon.manager.oauth2client+json";
   /**
    * Left out of the JSON output when null or a zero-length string, so a response never carries an
    * empty secondary secret.
    */
   @JsonInclude(JsonInclude.Include.NON_EMPTY)
   private String              secondarySecret;
   private String              activationToken;
   private String              scope;
   private String              authGrantTypes;
   private String              redirectUri;
   /**
    * The primitive flags here start as false, so a flag that was never set reads the same as one
    * set to false.
    */
   private boolean             displayUserGrant;
   private boolean             returnFailureResponse;
   private boolean             isOIDCClient;
   private String              userDeviceId;
   private String              postLogoutRedirectUri;
   /**
    * A wrapper Boolean, unlike the other flags, so it stays null until set; code that unboxes it
    * must handle null first.
    */
   private Boolean             enableAccessTokenFingerprint;
   private UUID                fingerprintNetworkRange;
   /**
    * Every new instance starts with Bearer; a setter or with-call can replace it, including with
    * null.
    */
   private String              tokenType = "Bearer";
   /**
    * Starts as the shared immutable empty list, so adding to the list returned by the getter
    * throws UnsupportedOperationException until a mutable list has been set.
    */
   private List<AdditionalClaimTO> additionalClaims = Collections.emptyList();
   private boolean                 usernameIncludesDomain;
   /**
    * Null until set; the size limit on its getter is checked only when Bean Validation runs.
    */
   private List<UUID>          ruleSetIds;
   private boolean             pkceEnforced;
   private boolean             publicClient;

   /**
    * All starting state comes from the field initializers; the rest is filled by setters or
    * with-calls afterwards.
    */
   public OAuth2ClientMedia() { /* do nothing */ }

   @Schema(description = "a one time token that can be used to securely activate an application with the client id and secret. ",
           example = "eyJvdGEiOiIzOkhyYUwzQ2hTWGJKd3hzSnNCdkc2cjM0eDZDRng4blFkIiwidXJsIjoiaHR0cHM6Ly9ndy1hYS5ocy50cmNpbnQuY29tLyIsInRpZCI6Imd3LWFhIn0=")
   public String getActivationToken() {
      return activationToken;
   }

   public void setActivationToken(String activationToken) {
      this.activationToken = activationToken;
   }

   @Schema(description = "list of space-delimited access request scopes that are allowed by this OAuth 2.0 Client. "
         + "Available scope options are: admin - Admin Level Access, user - User Level Access, "
         + "profile - Access to User's profile (FirstName//LastName//Display Name//Image), email - Access to User's Email",
         example = "\"admin user openid profile email\"", requiredMode = Schema.RequiredMode.REQUIRED)
   public String getScope() {
      return scope;
   }

   public void setScope(String scope) {
      this.scope = scope;
   }

   @Schema(description = "list of space-delimited OAuth 2.0 Access Grant Types that are enabled in this OAuth 2.0 Client. "
         + "Available Grant types are: authorization_code client_credentials password",
         example = "\"authorization_code client_credentials password\"",
         requiredMode = Schema.RequiredMode.REQUIRED)
   public String getAuthGrantTypes() {
      return authGrantTypes;
   }

   public void setAuthGrantTypes(String authGrantTypes) {
      this.authGrantTypes = authGrantTypes;
   }

   @Schema(description = "space/comma separated list of absolute URIs of application endpoints that are allowed to "
         + "receive the authorization code and access token. The redirect_uri sent by the application as part of the Authorization Code Grant Oauth 2.0 flow is "
         + "verified against this list. A Wildcard can be substituted for any string to skip the check for "
         + "a particular URL section",
         example = "\"https://*.hostname1.com/auth/* https://*.hostname2.com/auth/*\"")
   public String getRedirectUri() {
      return redirectUri;
   }

   public void setRedirectUri(String redirectUri) {
      this.redirectUri = redirectUri;
   }

   @Schema(description = "indicates whether to display grant page to user or not. "
         + "If the value is set to false, then access is granted to clients according to org policy without asking user",
         example = "false")
   public boolean isDisplayUserGrant() {
      return displayUserGrant;
   }

   public void setDisplayUserGrant(boolean displayUserGrant) {
      this.displayUserGrant = displayUserGrant;
   }

   @Schema(description = "indicates whether the failure response is to be returned to the caller. Default is 'false'", example = "true")
   public boolean isReturnFailureResponse() {
      return returnFailureResponse;
   }

   public void setReturnFailureResponse(boolean returnFailureResponse) {
      this.returnFailureResponse = returnFailureResponse;
   }

   /**
    * The getter and setter keep the Is prefix after get/set, so the bean property is named
    * isOIDCClient, unlike the is-prefixed boolean getters elsewhere, whose property names drop the
    * prefix.
    */
   @Schema(description = "indicates whether the client is associated with an OIDC app. Default is 'false'", example = "true")
   public boolean getIsOIDCClient() {
      return isOIDCClient;
   }

   public void setIsOIDCClient(boolean isOIDCClient) {
      this.isOIDCClient = isOIDCClient;
   }

   @Schema(description = "Identifier for user and device. It will be of the form <username-device udid>")
   public String getUserDeviceId() {
      return userDeviceId;
   }

   @Schema(description = "TokenType of the client. Default is 'Bearer'")
   public String getTokenType() {
      return tokenType;
   }

   public void setTokenType(String tokenType) {
      this.tokenType = tokenType;
   }

   public void setUserDeviceId(String userDeviceId) {
      this.userDeviceId = userDeviceId;
   }

   @Schema(description = "OAuth 2.0 Client secondary secret. If string not provided, an auto-generated secret will be returned. "
         + "Secondary secret will be the fallback secret when secret rotation is in progress. Post rotation, secondary secret becomes the new secret. ",
         example = "\"my-auth-grant-client1-secret\"")
   public String getSecondarySecret() {
      return secondarySecret;
   }

   public void setSecondarySecret(String secondarySecret) {
      this.secondarySecret = secondarySecret;
   }

   /**
    * May return null when fingerprinting was never set, even though the description gives false as
    * the default.
    */
   @Schema(description = "Indicates if Access token fingerprint should be enabled for this oauth2 client. Default value is false", example = "true")
   public Boolean getEnableAccessTokenFingerprint() {
      return enableAccessTokenFingerprint;
   }

   public void setEnableAccessTokenFingerprint(Boolean enableAccessTokenFingerprint) {
      this.enableAccessTokenFingerprint = enableAccessTokenFingerprint;
   }

   @Schema(description = "UUID of Network range to be associated with this client for access token fingerprinting. "
         + "This will also be used for blocking token requests originating outside of this network range.",
         example = "189bce63-ffda-437f-942a-5b0d0e4bf2a3")
   public UUID getFingerprintNetworkRange() {
      return fingerprintNetworkRange;
   }

   public void setFingerprintNetworkRange(UUID fingerprintNetworkRange) {
      this.fingerprintNetworkRange = fingerprintNetworkRange;
   }

   @Schema(description = "Space/Comma separated array of absolute URLs supplied by the RP to which "
         + "it MAY requestthat the End-User's User Agent be redirected using the post_logout_redirect_uri parameter after a logout has"
         + "been performed. These URLs SHOULD use the https scheme and MAY contain port, path, and query parameter"
         + "components;  however, they MAY use the http scheme, provided that the Client Type is confidential. "
         + "A Wildcard can be substituted for any string to skip the check for a particular URL section.",
         example = "\"https://*.hostname1.com/openid/logout/* https://*.hostname2.com/logout/*\"")
   public String getPostLogoutRedirectUri() {
      return postLogoutRedirectUri;
   }

   @Schema(description = "When set to 'true' the '@' modifier on username input during authorize/token requests are split as username and domain attributes for lookup purposes",
           example = "true", defaultValue = "false")
   public boolean isUsernameIncludesDomain() {
      return usernameIncludesDomain;
   }

   public void setUsernameIncludesDomain(boolean usernameIncludesDomain) {
      this.usernameIncludesDomain = usernameIncludesDomain;
   }

   public void setPostLogoutRedirectUri(String postLogoutRedirectUri) {
      this.postLogoutRedirectUri = postLogoutRedirectUri;
   }

   @Schema(description = "Additional claims configuration can be defined to have predictability in the resulting tokens.")
   public List<AdditionalClaimTO> getAdditionalClaims() {
      return additionalClaims;
   }

   public void setAdditionalClaims(List<AdditionalClaimTO> additionalClaims) {
      this.additionalClaims = additionalClaims;
   }

   @Schema(description = "The list of rule set ids that are to be associated with the client", example = "[\"0571ff54-3504-4334-8086-994bd3733733\"]")
   @Size(message = "oauth2.client.bad.rulesetIds.count", min = 0, max = 10)
   public List<UUID> getRuleSetIds() {
      return ruleSetIds;
   }

   public void setRuleSetIds(List<UUID> ruleSetIds) {
      this.ruleSetIds = ruleSetIds;
   }

   @Schema(description = "indicates whether PKCE is enforced for the OAuth2 client. Default is 'false'", example = "true")
   public boolean isPkceEnforced() {
      return pkceEnforced;
   }

   public void setPkceEnforced(boolean pkceEnforced) {
      this.pkceEnforced = pkceEnforced;
   }

   @Schema(description = "indicates whether the client is a public client or not. Default is 'false'", example = "true")
   public boolean isPublicClient() {
      return publicClient;
   }

   public void setPublicClient(boolean publicClient) {
      this.publicClient = publicClient;
   }

   /**
    * Builder Methods
    */

   public OAuth2ClientMedia withRuleSetIds(final List<UUID> ruleSetIds) {
      // Goes through setRuleSetIds rather than the field, so any override of that setter also
      // applies here; the list is stored as given.
      setRuleSetIds(ruleSetIds);
      return this;
   }

   /**
    * clientId is a base-class field; setting it here lets one chain of with-calls fill both the
    * inherited and the local settings.
    */
   public OAuth2ClientMedia withClientId(String clientId) {
      this.clientId = clientId;
      return this;
   }

   /**
    * Sets the inherited primary secret; the secondary secret has its own with-method further down.
    */
   public OAuth2ClientMedia withSecret(String secret) {
      this.secret = secret;
      return this;
   }

   public OAuth2ClientMedia withScope(String scope) {
      this.scope = scope;
      return this;
   }

   public OAuth2ClientMedia withAuthGrantTypes(String authGrantTypes) {
      this.authGrantTypes = authGrantTypes;
      return this;
   }

   public OAuth2ClientMedia withRedirectUri(String redirectUri) {
      this.redirectUri = redirectUri;
      return this;
   }

   public OAuth2ClientMedia withPostLogoutRedirectUri(String postLogoutRedirectUri) {
      this.postLogoutRedirectUri = postLogoutRedirectUri;
      return this;
   }

   /**
    * This and the two following TTL methods take an int and store it into inherited fields with no
    * range check, so zero or negative values are kept as given.
    */
   public OAuth2ClientMedia withAccessTokenTTL(int accessTokenTTL) {
      this.accessTokenTTL = accessTokenTTL;
      return this;
   }

   public OAuth2ClientMedia withRefreshTokenTTL(int refreshTokenTTL) {
      this.refreshTokenTTL = refreshTokenTTL;
      return this;
   }

   public OAuth2ClientMedia withRefreshTokenIdleTTL(int refreshTokenIdleTTL) {
      this.refreshTokenIdleTTL = refreshTokenIdleTTL;
      return this;
   }

   public OAuth2ClientMedia withDisplayName(String displayName) {
      this.displayName = displayName;
      return this;
   }

   public OAuth2ClientMedia withDisplayUserGrant(boolean displayUserGrant) {
      this.displayUserGrant = displayUserGrant;
      return this;
   }

   /**
    * Each with-method from here on sets exactly one field and returns this, so the order of calls
    * in a chain matters only when the same field is set twice, where the last call wins.
    */
   public OAuth2ClientMedia withActivationToken(String activationToken) {
      this.activationToken = activationToken;
      return this;
   }

   public OAuth2ClientMedia withReturnFailureResponse(boolean returnFailureResponse) {
      this.returnFailureResponse = returnFailureResponse;
      return this;
   }

   public OAuth2ClientMedia withIsOIDCClient(boolean isOIDCClient) {
      this.isOIDCClient = isOIDCClient;
      return this;
   }

   public OAuth2ClientMedia withUserDeviceId(String userDeviceId) {
      this.userDeviceId = userDeviceId;
      return this;
   }

   public OAuth2ClientMedia withSecondarySecret(final String secondarySecret) {
      this.secondarySecret = secondarySecret;
      return this;
   }

   /**
    * rotateSecret is an inherited field; because the parameter is a Boolean, null can be stored
    * here.
    */
   public OAuth2ClientMedia withRotateSecret(final Boolean rotateSecret) {
      this.rotateSecret = rotateSecret;
      return this;
   }
   
   /**
    * Passing null leaves fingerprinting unset rather than disabled.
    */
   public OAuth2ClientMedia withEnableAccessTokenFingerprint(Boolean isEnableAccessTokenFingerprint) {
      this.enableAccessTokenFingerprint = isEnableAccessTokenFingerprint;
      return this;
   }
   
   public OAuth2ClientMedia withFingerprintNetworkRange(UUID networkRangeUUID) {
      this.fingerprintNetworkRange = networkRangeUUID;
      return this;
   }
   
   /**
    * Inherited nullable Integer, stored without any check.
    */
   public OAuth2ClientMedia withPrimarySecretAutoRetireDuration(Integer primarySecretAutoRetireDuration) {
      this.primarySecretAutoRetireDuration = primarySecretAutoRetireDuration;
      return this;
   }

   /**
    * Stores the caller's list itself in place of the empty default; passing null makes
    * getAdditionalClaims return null.
    */
   public OAuth2ClientMedia withAdditionalClaims(List<AdditionalClaimTO> additionalClaims) {
      this.additionalClaims = additionalClaims;
      return this;
   }

   /**
    * Uses the setter, as withRuleSetIds does, while most other with-methods assign the field
    * directly.
    */
   public OAuth2ClientMedia withIsUsernameIncludesDomain(final boolean usernameIncludesDomain) {
      setUsernameIncludesDomain(usernameIncludesDomain);
      return this;
   }

   public OAuth2ClientMedia withPkceEnforced(final boolean pkceEnforced) {
      this.pkceEnforced = pkceEnforced;
      return this;
   }

   public OAuth2ClientMedia withPublicClient(final boolean publicClient) {
      this.publicClient = publicClient;
      return this;
   }

   /**
    * secretTTL and tokenOverflowThreshold here are inherited nullable Integers, stored as given.
    */
   public OAuth2ClientMedia withSecretTTL(final Integer secretTTL) {
      this.secretTTL = secretTTL;
      return this;
   }

   public OAuth2ClientMedia withTokenOverflowThreshold(final Integer tokenOverflowThreshold) {
      this.tokenOverflowThreshold = tokenOverflowThreshold;
      return this;
   }

   /**
    * Delegates to the base class, so whether the fields declared here count towards equality
    * depends entirely on that equals.
    */
   @Override
   public boolean equals(final Object o) {
      return super.equals(o);
   }

   /**
    * Paired with equals so that both rely on the same base-class logic and equal objects keep
    * equal hash codes.
    */
   @Override
   public int hashCode() {
      return super.hashCode();
   }
}
