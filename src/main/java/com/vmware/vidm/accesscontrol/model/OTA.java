/*
 * Describes an OTA record with an id, an expiration time and a hashed value, plus version data
 * from Versioned; each with* helper sets one field and returns the same instance for chaining.
 */
package com.vmware.vidm.accesscontrol.model;

import jakarta.annotation.Nonnull;

import java.time.LocalDateTime;

@Nonnull
public interface OTA extends Versioned {

  Long getId();

  void setId(Long id);

  LocalDateTime getExpiration();
  void setExpiration(LocalDateTime expiration);

  String getHashedOta();
  void setHashedOta(String hashedOta);

  default OTA withExpiration(LocalDateTime expiration) {
    setExpiration(expiration);
    return this;
  }

  default OTA withHashedOta(String hashedOta) {
    setHashedOta(hashedOta);
    return this;
  }
}
