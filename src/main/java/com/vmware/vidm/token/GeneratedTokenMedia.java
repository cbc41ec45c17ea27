/*
 * Returns a newly issued token with its type, the id of the token it is linked to, and an optional
 * cookie max age in seconds. The token string goes to the TokenMedia parent through the
 * three-argument constructor. The no-argument constructor and setters serve JSON deserialization,
 * which skips unknown properties.
 */
package com.vmware.vidm.token;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

/**
 * Holds a new token issued by token service.
 *
 */
@Schema(
   name = "GeneratedToken",
   description = "Holds a new token issued by token service"
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeneratedTokenMedia extends TokenMedia {

   /**
    * Begins with the prefix in Constants.TOKENSERVICE_MEDIA_TYPE_BASE_NAME but is spelled out as a
    * literal, so a change to that constant does not reach it.
    */
   public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.token.generated.token+json";

   /** Token Type for this token. */
   private TokenTypeTO tokenType;

   /** Max age of Session cookie with this token, it is optional. */
   private Integer maxSessionAge;

   private String originalTokenId;

   public GeneratedTokenMedia() {
   }

   /**
    * Sets type and linked id but leaves maxSessionAge null; call withMaxSessionAge afterwards when
    * a cookie age is needed.
    */
   public GeneratedTokenMedia(final String token, final TokenTypeTO tokenTypeTO, String originalTokenId) {
      super(token);
      this.tokenType = tokenTypeTO;
      this.originalTokenId = originalTokenId;
   }

   /** @return {@link #tokenType} */
   @Schema(
      description = "Token type of issued token",
      example = "session",
      allowableValues = {"session", "access", "ota"},
      requiredMode = REQUIRED)
   public TokenTypeTO getTokenType() {
      return this.tokenType;
   }

   /** @return {@link #maxSessionAge} */
   @Schema(
      description = "Optional max age of persistent cookie in seconds for the token",
      example = "100")
   @Nullable
   public Integer getMaxSessionAge() {
      return this.maxSessionAge;
   }

   /** @return {@link #originalTokenId} */
   @Schema(description = "Uuid string of original (access or session) token" +
           " that generated token is linked to.", example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394",
           requiredMode = REQUIRED)
   public String getOriginalTokenId() {
      return this.originalTokenId;
   }

   /** @param originalTokenId {@link #originalTokenId} */
   public void setOriginalTokenId(String originalTokenId) {
      this.originalTokenId = originalTokenId;
   }

   /** @param tokenType {@link #tokenType} */
   public void setTokenType(final TokenTypeTO tokenType) {
      this.tokenType = tokenType;
   }

   /** @param persistentAge age of persistent cookie in seconds */
   public void setMaxSessionAge(final Integer persistentAge) {
      this.maxSessionAge = persistentAge;
   }

   /**
    * Declared to return TokenMedia, so a chain continuing after this call sees only TokenMedia
    * methods; call withMaxSessionAge first to keep the chain typed as GeneratedTokenMedia.
    */
   public TokenMedia withTokenType(final TokenTypeTO tokenType) {
      this.tokenType = tokenType;
      return this;
   }

   public GeneratedTokenMedia withMaxSessionAge(final Integer maxSessionAge) {
      this.maxSessionAge = maxSessionAge;
      return this;
   }

}
