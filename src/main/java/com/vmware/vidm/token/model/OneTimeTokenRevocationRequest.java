package com.vmware.vidm.token.model;

import jakarta.validation.constraints.NotBlank;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Request to revoke a one-time access token. The token is required when bean validation runs.
 */
@ParametersAreNonnullByDefault
public class OneTimeTokenRevocationRequest
{
   @NotBlank(message = "ota.revoke.token.is.required")
   private String token;

   public OneTimeTokenRevocationRequest()
   {
   }

   public String getToken()
   {
      return token;
   }

   public void setToken(String token)
   {
      this.token = token;
   }
}
