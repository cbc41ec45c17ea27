/*
 * A request to redeem a one-time token for a resource. It carries the resource, the token, and the
 * caller's user agent and IP address. Bean validation requires a non-blank resource and token and
 * reports message keys when they are missing. The user agent and IP address have no constraints.
 */
package com.vmware.vidm.token.model;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotBlank;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class OneTimeTokenRedemptionRequest
{
   @NotBlank(message = "ota.redeem.resource.is.required")
   private String resource;
   private String userAgent;
   @NotBlank(message = "ota.redeem.token.is.required")
   private String token;

   /**
    * Optional. It is set only by the four-argument constructor, setIpAddress or withIpAddress,
    * which is why its getter is marked nullable.
    */
   private String ipAddress;

   public OneTimeTokenRedemptionRequest()
   {
   }

   /**
    * Leaves ipAddress null.
    */
   public OneTimeTokenRedemptionRequest(String resource, String userAgent, String token)
   {
      this.resource = resource;
      this.userAgent = userAgent;
      this.token = token;
   }

   /**
    * These parameter constraints are not checked in the constructor body. They take effect only
    * where a validator runs constructor validation.
    */
   public OneTimeTokenRedemptionRequest(@NotBlank(message = "ota.redeem.resource.is.required") String resource, String userAgent, @NotBlank(message = "ota.redeem.token.is.required") String token, String ipAddress) {
      this.resource = resource;
      this.userAgent = userAgent;
      this.token = token;
      this.ipAddress = ipAddress;
   }

   public String getResource()
   {
      return resource;
   }

   public void setResource(String resource)
   {
      this.resource = resource;
   }

   public String getUserAgent()
   {
      return userAgent;
   }

   public void setUserAgent(String userAgent)
   {
      this.userAgent = userAgent;
   }

   public String getToken()
   {
      return token;
   }

   public void setToken(String token)
   {
      this.token = token;
   }

   @Nullable
   public String getIpAddress() {
      return ipAddress;
   }

   public void setIpAddress(String ipAddress) {
      this.ipAddress = ipAddress;
   }

   public OneTimeTokenRedemptionRequest withToken(String token) {
      this.token = token;
      return this;
   }

   /**
    * Despite the parameter name, this writes the same resource field as setResource.
    */
   public OneTimeTokenRedemptionRequest withResourcePath(String resourcePath) {
      this.resource = resourcePath;
      return this;
   }

   public OneTimeTokenRedemptionRequest withIpAddress(@Nullable String ipAddress) {
      this.ipAddress = ipAddress;
      return this;
   }

   public OneTimeTokenRedemptionRequest withUserAgent(String userAgent) {
      this.userAgent = userAgent;
      return this;
   }

   @Override
   public String toString() {
      // The token is left out, so printing or logging the request does not expose its value.
      return "resource=" + resource + ";" +
         "userAgent=" + userAgent + ";" +
         "ipAddress=" + ipAddress;
   }
}
