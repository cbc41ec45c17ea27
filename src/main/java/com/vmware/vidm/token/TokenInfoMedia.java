package com.vmware.vidm.token;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.NOT_REQUIRED;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

/**
 * TokenInfoMedia holds a read-only view of token.
 *
 */
@Schema(
   name = "TokenInfo",
   description = "Represents complete token information"
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenInfoMedia extends TokenIdMedia {
   /**
    * The literal repeats Constants.TOKENSERVICE_MEDIA_TYPE_BASE_NAME as its prefix rather than
    * referencing it.
    */
   public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.token.info+json";

   /** State of this token. */
   private TokenStateTO state;

   /** User uuid to which this token is mapped. */
   private UUID userId;

   /** UUId of OAuth client that requested the token. */
   private UUID oauthClientId;

   /** Reference to another token. Eg: access token could refer to its refresh token using reference token Id. */
   private String referenceTokenId;

   /** token expiration time in epoch seconds. */
   private long expires;

   /** Context of this token. */
   private Object context;

   /** Number of minutes this token can remain idle. If not accessed during this time, then the token expires. */
   private Integer idleTtlMinutes;

   /** Type of token. */
   private TokenTypeTO tokenType;

   /** Token issue time in epoch seconds. */
   private long issueTime;

   /** Fingerprint metadata of the successfully generated token */
   private FingerprintMetadataTO fingerprintMetadata;

   /** Contains user-friendly string to differentiate token with same display name */
   private String tokenSuffix;

   /** This is for user to specify a friendly name for the token */
   private String tokenDisplayName;
   
   /** Stores the access token ttl value for a refresh token */
   private long accessTokenTtl;

   /** Number of usages allowed for the token**/
   private Integer maxCountOfUses;

   /** Stores the token subType for Tokens **/
   private TokenSubTypeTo tokenSubType;

   /** 
    * Unique identifier for an authenticated entity
   */
   private String principal;

   /** This is for user to specify a friendly description for the token */
   private String tokenDescription;

   /**
    * Object fields start null, and the primitive fields expires, issueTime and accessTokenTtl
    * start at 0.
    */
   public TokenInfoMedia() {
   }

   /**
    * Sets only id, type and expiry. Every other field keeps its default, so state, userId and
    * fingerprintMetadata are null.
    */
   public TokenInfoMedia(final String tokenId, final TokenTypeTO tokenType, final long expires) {
      super(tokenId);
      this.tokenType = tokenType;
      this.expires = expires;
   }

   /** @return {@link #state} */
   @Schema(
      description = "State of token. Example: ACTIVE,REVOKED",
      requiredMode = NOT_REQUIRED,
      accessMode = Schema.AccessMode.READ_ONLY,
      allowableValues = {"ACTIVE", "REVOKED"},
      example = "ACTIVE")
   public TokenStateTO getState() {
      // Marked read-only in the schema, yet the setter and withState let server code assign it.
      return this.state;
   }

   /** @return {@link #userId} */
   @Schema(
      description = "user uuid",
      requiredMode = NOT_REQUIRED,
      example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394\"")
   public UUID getUserId() {
      return this.userId;
   }

   /** @return {@link #oauthClientId} */
   @Schema(
      description = "OAuth client uuid",
      requiredMode = NOT_REQUIRED,
      example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394")
   public UUID getOauthClientId() {
      return this.oauthClientId;
   }

   /** @return {@link #referenceTokenId} */
   @Schema(
      description = "reference to another token, Eg: access token could refer to its refresh token using reference token Id",
      requiredMode = NOT_REQUIRED,
      example = "f14afa39-05a1-433f-8aa9-ad41c9a3d394")
   public String getReferenceTokenId() {
      return this.referenceTokenId;
   }

   /** @return {@link #expires} */
   @Schema(
      description = "token's expiration time issued in seconds since epoch",
      requiredMode = REQUIRED,
      example = "1540959839")
   public long getExpires() {
      // Primitive long, so an unset expiry reads as 0 rather than null. Values are seconds since
      // the epoch; for example, 1540959839 is a point in 2018.
      return this.expires;
   }

   /** @return {@link #context} */
   @Schema(description = "context of token, Eg: refresh token context like issueTime, user, device info, scopes, clientId etc as a JSON")
   public Object getContext() {
      // Declared as Object, so Jackson reads whatever JSON structure arrives into generic maps and
      // lists and writes back whatever object was set.
      return this.context;
   }

   /** @return {@link #idleTtlMinutes} */
   @Schema(description = "Number of minutes this token can be idle. If not accessed for idle time duration, the token expires",
      example = "600")
   public Integer getIdleTtlMinutes() {
      // Counted in minutes, while expires and issueTime are in epoch seconds. The example of 600
      // minutes equals 36000 seconds, or 10 hours. Null means no idle limit was set.
      return this.idleTtlMinutes;
   }

   /** @return {@link #tokenType} */
   @Schema(description = "Token type", allowableValues = {"session", "access", "refresh"}, requiredMode = REQUIRED, example = "session")
   public TokenTypeTO getTokenType() {
      return tokenType;
   }

   /** @return {@link #issueTime} */
   @Schema(description = "Issue time of token in epoch seconds", requiredMode = NOT_REQUIRED, example = "1540959839")
   public long getIssueTime() {
      // The schema marks this not required, but being a primitive long it always has a value, and
      // 0 means unset.
      return issueTime;
   }

   /** @return {@link #fingerprintMetadata} */
   @Schema(description = "Fingerprint metadata of the successfully generated token")
   public FingerprintMetadataTO getFingerprintMetadata() {
      // The setter stores the reference, so later changes to that FingerprintMetadataTO show up
      // here too.
      return this.fingerprintMetadata;
   }

   /** @param issueTime {@link #issueTime} */
   public void setIssueTime(final long issueTime) {
      this.issueTime = issueTime;
   }

   /** @param tokenType {@link #tokenType} */
   public void setTokenType(final TokenTypeTO tokenType) {
      this.tokenType = tokenType;
   }

   /** @param state {@link #state} */
   public void setState(final TokenStateTO state) {
      this.state = state;
   }

   /** @param userId {@link #userId} */
   public void setUserId(final UUID userId) {
      this.userId = userId;
   }

   /** @param oauthClientId {@link #oauthClientId} */
   public void setOauthClientId(final UUID oauthClientId) {
      this.oauthClientId = oauthClientId;
   }

   /** @param referenceTokenId {@link #referenceTokenId} */
   public void setReferenceTokenId(final String referenceTokenId) {
      this.referenceTokenId = referenceTokenId;
   }

   /** @param expires {@link #expires} */
   public void setExpires(final long expires) {
      this.expires = expires;
   }

   /** @param context {@link #context} */
   public void setContext(final Object context) {
      this.context = context;
   }

   /** @param idleTtlMinutes {@link #idleTtlMinutes} */
   public void setIdleTtlMinutes(final Integer idleTtlMinutes) {
      this.idleTtlMinutes = idleTtlMinutes;
   }

   /** @param fingerprintMetadata {@link #fingerprintMetadata} */
   public void setFingerprintMetadata(final FingerprintMetadataTO fingerprintMetadata) {
      this.fingerprintMetadata = fingerprintMetadata;
   }

   public String getTokenSuffix() {
      return tokenSuffix;
   }

   public void setTokenSuffix(final String tokenSuffix) {
      this.tokenSuffix = tokenSuffix;
   }

   public String getTokenDisplayName() {
      return tokenDisplayName;
   }

   public void setTokenDisplayName(final String tokenDisplayName) {
      this.tokenDisplayName = tokenDisplayName;
   }

   public long getAccessTokenTtl() {
      // Primitive long, so 0 when unset. The code gives no unit for this value.
      return accessTokenTtl;
   }

   public void setAccessTokenTtl(final long accessTokenTtl) {
      this.accessTokenTtl = accessTokenTtl;
   }

   public Integer getMaxCountOfUses() {
      // Integer rather than int, so null distinguishes "not set" from 0.
      return maxCountOfUses;
   }

   public void setMaxCountOfUses(final Integer maxCountOfUses) {
      this.maxCountOfUses = maxCountOfUses;
   }

   public TokenSubTypeTo getTokenSubType() {
      return tokenSubType;
   }

   public void setTokenSubType(final TokenSubTypeTo tokenSubType) {
      this.tokenSubType = tokenSubType;
   }

   public String getPrincipal() {
      return principal;
   }

   public void setPrincipal(final String principal) {
      this.principal = principal;
   }

   public String getTokenDescription() {
      return tokenDescription;
   }

   public void setTokenDescription(final String tokenDescription) {
      this.tokenDescription = tokenDescription;
   }

   /**
    * With methods exist only for the fields up to fingerprintMetadata. The later fields have
    * setters only. Each with method mutates and returns this instance.
    */
   public TokenInfoMedia withState(final TokenStateTO state) {
      this.state = state;
      return this;
   }

   public TokenInfoMedia withUserId(final UUID userId) {
      this.userId = userId;
      return this;
   }

   /**
    * Spelled withOAuthClientId, while the getter and setter spell it OauthClientId. All three
    * touch the same field.
    */
   public TokenInfoMedia withOAuthClientId(final UUID oauthClientId) {
      this.oauthClientId = oauthClientId;
      return this;
   }

   public TokenInfoMedia withReferenceTokenId(final String referenceTokenId) {
      this.referenceTokenId = referenceTokenId;
      return this;
   }

   public TokenInfoMedia withExpires(final long expires) {
      this.expires = expires;
      return this;
   }

   public TokenInfoMedia withContext(final Object context) {
      this.context = context;
      return this;
   }

   public TokenInfoMedia withIdleTtlMinutes(final Integer idleTtlMinutes) {
      this.idleTtlMinutes = idleTtlMinutes;
      return this;
   }

   public TokenInfoMedia withTokenType(final TokenTypeTO tokenType) {
      this.tokenType = tokenType;
      return this;
   }

   public TokenInfoMedia withIssueTime(final long issueTime) {
      this.issueTime = issueTime;
      return this;
   }

   public TokenInfoMedia withFingerprintMetadata(final FingerprintMetadataTO fingerprintMetadata) {
      this.fingerprintMetadata = fingerprintMetadata;
      return this;
   }
}
