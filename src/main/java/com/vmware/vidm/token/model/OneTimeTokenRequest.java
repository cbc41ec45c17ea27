/*
 * A request for a one-time token for a resource, with a lifetime in seconds. The lifetime defaults
 * to 120 seconds and is capped by bean validation at 600 seconds.
 */
package com.vmware.vidm.token.model;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.NotBlank;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class OneTimeTokenRequest
{
   public static final Integer DEFAULT_TTL_IN_SECONDS = 120;
   /**
    * Evaluates to 10 * 60 = 600 seconds.
    */
   public static final int MAX_TTL_IN_SECONDS = 10 * 60;

   @NotBlank(message = "ota.generation.resource.is.required")
   private String resource;
   /**
    * Only an upper bound is declared. A new request starts with the 120-second default until a
    * value is set.
    */
   @Max(message = "ota.generation.ttl.is.over.upper.bound", value = MAX_TTL_IN_SECONDS)
   private Integer ttlInSeconds = DEFAULT_TTL_IN_SECONDS;

   public OneTimeTokenRequest() {
   }

   public OneTimeTokenRequest(String resource, Integer ttlInSeconds) {
      this.resource = resource;
      // The constructor stores the value as given, so null or a negative value is kept as is.
      this.ttlInSeconds = ttlInSeconds;
   }

   public String getResource() {
      return resource;
   }

   public void setResource(String resource) {
      this.resource = resource;
   }

   public Integer getTtlInSeconds() {
      return ttlInSeconds;
   }

   public void setTtlInSeconds(@Nullable Integer ttlInSeconds) {
      // A null or non-positive value falls back to 120. For example, 0 becomes 120, while 900 is
      // stored and then fails the @Max check.
      this.ttlInSeconds = (ttlInSeconds != null && ttlInSeconds > 0) ? ttlInSeconds : DEFAULT_TTL_IN_SECONDS;
   }

   public OneTimeTokenRequest withTtlInSeconds(Integer ttlInSeconds) {
      // Unlike setTtlInSeconds, this stores the value without applying the default.
      this.ttlInSeconds = ttlInSeconds;
      return this;
   }

   public OneTimeTokenRequest withResource(String resource) {
      this.resource = resource;
      return this;
   }

   @Override
   public String toString()
   {
      return "OneTimeTokenRequest: resource= " + resource + ", ttlInSeconds=" + ttlInSeconds;
   }
}
