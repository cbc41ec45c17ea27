/*
 * Model of a tenant-scoped token string with an expiration date, declared as getters and setters
 * for implementations to supply. Each with-method calls the matching setter and returns the same
 * instance, so callers can chain them to fill in a token. isExpired reads only the expiration
 * date.
 */
package com.vmware.vidm.accesscontrol.model.testlogin;

import com.vmware.vidm.accesscontrol.model.Versioned;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

@NotNull
public interface TestLoginToken extends Versioned {

  Integer getId();

  void setId(Integer id);

  String getTenantId();

  void setTenantId(String tenantId);

  String getToken();

  void setToken(String token);

  LocalDateTime getExpirationDate();

  void setExpirationDate(LocalDateTime expirationDate);

  @Override
  LocalDateTime getCreatedDate();

  @Override
  void setCreatedDate(LocalDateTime createdDate);

  /**
   * Mutates and returns this rather than a copy, so a chain changes the object it started from.
   */
  default TestLoginToken withTenantId(final String tenantId) {
    setTenantId(tenantId);
    return this;
  }

  default TestLoginToken withToken(final String token) {
    setToken(token);
    return this;
  }

  default TestLoginToken withExpirationDate(final LocalDateTime expirationDate) {
    setExpirationDate(expirationDate);
    return this;
  }

  default TestLoginToken withCreatedDate(final LocalDateTime createdDate) {
    setCreatedDate(createdDate);
    return this;
  }

  /**
   * setModifiedDate is not declared here; it comes from the Versioned supertype.
   */
  default TestLoginToken withModifiedDate(final LocalDateTime modifiedDate) {
    setModifiedDate(modifiedDate);
    return this;
  }

  /**
   * A token with no expiration date never expires. The check compares against the current UTC
   * time, the zone the expiration date is stored in.
   */
  default boolean isExpired() {
    // Example: an expiration date one second before the current UTC time yields true, while one
    // exactly equal to it yields false, because isBefore is strict.
    return this.getExpirationDate() != null && this.getExpirationDate().isBefore(LocalDateTime.now(ZoneOffset.UTC));
  }
}
