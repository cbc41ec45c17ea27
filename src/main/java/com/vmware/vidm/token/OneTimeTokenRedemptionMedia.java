package com.vmware.vidm.token;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Represents a request to redeem a one time token.
 *
 */
@Schema(
   name = "OneTimeTokenRedemption",
   description = "Request to redeem a one time token"
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OneTimeTokenRedemptionMedia extends TokenMedia {

   /**
    * The literal repeats Constants.TOKENSERVICE_MEDIA_TYPE_BASE_NAME as its prefix rather than
    * referencing it.
    */
   public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.token.onetime.redemption+json";

   /** URI path of the request that is redeeming the token.*/
   private String resourcePath;

   /**
    * The User Agent used by the client to make the request.
    */
   private String userAgent;

   /** Source IP from where request is made. */
   private String ipAddress;

   /**
    * Leaves resourcePath, userAgent and ipAddress null.
    */
   public OneTimeTokenRedemptionMedia() {
   }

   /**
    * ipAddress and userAgent stay null. Use the with methods to add them.
    */
   public OneTimeTokenRedemptionMedia(final String token, final String resourcePath) {
      super(token);
      this.resourcePath = resourcePath;
   }

   /**
    * There is no constructor parameter for userAgent. Set it with withUserAgent after
    * construction.
    */
   public OneTimeTokenRedemptionMedia(final String token, final String resourcePath, final String ipAddress) {
      super(token);
      this.resourcePath = resourcePath;
      this.ipAddress = ipAddress;
   }

   /** @return {@link #resourcePath} */
   @Schema(
      description = "URI path of the request that is redeeming one time token",
      example = "/device/register",
      requiredMode = REQUIRED)
   public String getResourcePath() {
      return this.resourcePath;
   }

   /** @return {@link #userAgent} */
   @Schema(
      description = "User-Agent header value from request that is redeeming one time token",
      example = "Mozilla/5.0 (iPhone; CPU iPhone OS 10_3_1 like Mac OS X)")
   public String getUserAgent() {
      return this.userAgent;
   }

   /** @return {@link #ipAddress} */
   @Schema(
      description = "IPAddress where the request originated",
      example = "192.168.0.1")
   public String getIpAddress() {
      return this.ipAddress;
   }

   /**
    * The with methods mutate this instance and return it. Calling one twice keeps only the last
    * value.
    */
   public OneTimeTokenRedemptionMedia withResourcePath(final String resourcePath) {
      this.resourcePath = resourcePath;
      return this;
   }

   public OneTimeTokenRedemptionMedia withUserAgent(final String userAgent) {
      this.userAgent = userAgent;
      return this;
   }

   public OneTimeTokenRedemptionMedia withIpAddress(String ipAddress) {
      this.ipAddress = ipAddress;
      return this;
   }
}
