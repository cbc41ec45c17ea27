package com.vmware.vidm.common.gateway.mesh;

import jakarta.annotation.Nonnull;

import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Gateway token with its expiration instant.
 */
public class GatewayToken
{
   private final String token;
   private final Instant expiration;

   public GatewayToken(@Nonnull final String token, @Nonnull final Instant expiration) {
      this.token = token;
      this.expiration = expiration;
   }

   public String getToken() {
      return token;
   }

   public Instant getExpiration() {
      return expiration;
   }

   /**
    * Checks if token is expired or to be expired in the configured delta
    * @param clock    Time provider.
    * @param expirationPaddingInSeconds   Expiration delta in seconds
    * @return  flag true if token got expired otherwise false.
    */
   public boolean isExpired(@Nonnull final Clock clock, int expirationPaddingInSeconds) {
      // The check is strict: a token expiring exactly at now plus padding is not expired. With
      // expiry at 12:00:30, clock at 12:00:00 and padding 60, the token counts as expired.
      return expiration.isBefore(clock.instant().plus(expirationPaddingInSeconds, ChronoUnit.SECONDS));
   }

   @Override
   public String toString() {
      // Prints the string's identity hash instead of its text, keeping the token out of logs.
      return new StringBuilder().append(GatewayToken.class.getSimpleName())
            .append('[')
            .append("Hash:").append(System.identityHashCode(token))
            .append(" , Expiry:").append(expiration)
            .append(']').toString();
   }
}
