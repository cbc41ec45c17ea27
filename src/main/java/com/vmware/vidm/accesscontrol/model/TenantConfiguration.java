/*
 * Per-tenant settings record that groups sub-settings for key rotation, JIT-user deactivation,
 * token retention, an all-users group and maximum token lifetime, along with a metadata string and
 * display name. It is versioned through Versioned. updateFields copies values in from another
 * configuration, and its flag selects patch or full-update behaviour.
 */
package com.vmware.vidm.accesscontrol.model;

import jakarta.annotation.Nonnull;

@Nonnull
public interface TenantConfiguration extends Versioned {
  /**
   * Numeric record id, kept separate from the string tenant id below.
   */
  Integer getId();

  void setId(Integer id);

  String getTenantId();

  void setTenantId(String tenantId);

  SigningKeyRotation getSigningKeyRotation();

  void setSigningKeyRotation(SigningKeyRotation signingKeyRotation);

  DeactivateJitUser getDeactivateJitUser();

  void setDeactivateJitUser(DeactivateJitUser deactivateJitUser);

  TokenRetention getTokenRetention();

  void setTokenRetention(TokenRetention tokenRetention);

  AllUsersGroup getAllUsersGroup();

  void setAllUsersGroup(AllUsersGroup allUsersGroup);

  MaxTokenTtl getMaxTokenTtl();

  void setMaxTokenTtl(MaxTokenTtl maxTokenTtl);

  String getMetadata();

  void setMetadata(String metadata);

  String getDisplayName();

  void setDisplayName(String displayName);

  /**
   * Its behaviour depends on isPatch.
   */
  void updateFields(TenantConfiguration tenantConfig, boolean isPatch);
}
