package com.vmware.vidm.token;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.NotBlank;

/**
 * Represents an incoming request to generate a one time token.
 *
 */
@Schema(
   name = "OneTimeTokenRequest",
   description = "Request to generate a one time token"
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OneTimeTokenRequestMedia extends AbstractMediaType {

   public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.token.onetime.request+json";

   /** Default ttl for one time token. */
   public static final String DEFAULT_TTL_SECONDS = "120";

   /** Max ttl for one time token. */
   public static final int MAX_TTL_IN_SECONDS = 600;

   /**
    * URI path where the one time token would be redeemed.
    */
   private String resource;

   /** TTL for one time token in seconds since now till when one time token is valid. */
   private Integer ttl;

   public OneTimeTokenRequestMedia() {
   }

   /**
    * ttl is left null, so the caller's default handling decides the lifetime.
    */
   public OneTimeTokenRequestMedia(final String resource) {
      this.resource = resource;
   }

   /** @return {@link #resource} */
   @Schema(
      description = "URI path where one time token would be redeemed",
      example = "/device/register",
      requiredMode = REQUIRED)
   @NotBlank(message = "ota.generation.resource.is.required")
   public String getResource() {
      // @NotBlank rejects null, empty and whitespace-only paths, but only where bean validation is
      // actually run.
      return this.resource;
   }

   /** @return {@link #ttl} */
   @Schema(
      description = "ttl for one time token in seconds",
      example = "60",
      defaultValue = DEFAULT_TTL_SECONDS)
   @Max(value = MAX_TTL_IN_SECONDS, message = "ota.generation.ttl.is.over.upper.bound")
   public Integer getTtl() {
      // Null when the client omits ttl. The 120-second default is only documented in the schema
      // and is not applied here. @Max rejects values above 600 but lets null, zero and negative
      // values through.
      return this.ttl;
   }

   public OneTimeTokenRequestMedia withResource(final String resource) {
      this.resource = resource;
      return this;
   }

   public OneTimeTokenRequestMedia withTtl(final Integer ttl) {
      this.ttl = ttl;
      return this;
   }
}
