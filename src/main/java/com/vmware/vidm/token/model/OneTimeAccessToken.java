/*
 * A one-time access token made of a UUID id and a secret. It is serializable, and two tokens are
 * equal only when both the id and the secret match.
 */
package com.vmware.vidm.token.model;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class OneTimeAccessToken implements Serializable
{
   private static final long serialVersionUID = -8292296087696130968L;

   public static final int SECRET_LENGTH = 32;

   public static final int UUID_LENGTH = 16;
   /**
    * Derived as 3 * 16 = 48.
    */
   public static final int UUID_TOKEN_LENGTH = 3 * UUID_LENGTH;

   @NotNull
   private UUID tokenId;

   @NotNull
   @Size(min = SECRET_LENGTH, max = SECRET_LENGTH)
   private String secret;

   public OneTimeAccessToken(final UUID tokenId, final String secret)
   {
      this.tokenId = tokenId;
      this.secret = secret;
   }

   public UUID getTokenId()
   {
      return tokenId;
   }

   public String getSecret()
   {
      return secret;
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      OneTimeAccessToken that = (OneTimeAccessToken) o;
      // A token with the same id but a different secret is not equal. hashCode uses the same two
      // fields, which keeps it consistent with equals.
      return Objects.equals(tokenId, that.tokenId) &&
         Objects.equals(secret, that.secret);
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(tokenId, secret);
   }
}
