/*
 * Links a role to a set of resource groups within a tenant, recording when the assignment was made
 * and when it expires. The role is held both as an object and as its id. withRole keeps the two in
 * step, while setRole or setRoleId alone does not. The group set changes through
 * setResourceGroups, applyResourceUpdatesFrom or removeResourcesIfPresent. The with* defaults set
 * fields and return this for chaining.
 */
package com.vmware.vidm.accesscontrol.model;

import com.vmware.vidm.audit.annotations.Identifier;

import jakarta.annotation.Nonnull;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Set;

/**
 * Defines a set of operations that relate a Role with a set of {@link ResourceGroup ResourceGroups}
 * by describing how a Role should be assigned to the ResourceGroups.
 */
@Nonnull
public interface RoleAssignment {

  /**
   * Audit treats the assignment id as unique within its tenant.
   */
  @Identifier(
      unique = Identifier.Scope.TENANT)
  Integer getId();
  void setId(Integer id);

  Long getRoleId();
  void setRoleId(final Long roleId);

  String getTenantId();
  void setTenantId(final String tenantId);

  LocalDateTime getAssignedDate();
  void setAssignedDate(LocalDateTime assignedDate);

  LocalDateTime getExpiresAt();
  void setExpiresAt(final LocalDateTime expiresAt);

  Role getRole();
  void setRole(final Role role);

  <T extends ResourceGroup> Set<T> getResourceGroups();
  void setResourceGroups(final Set<? extends ResourceGroup> resourceGroups);

  void applyResourceUpdatesFrom(final Set<? extends ResourceGroup> resourceGroups);

  boolean removeResourcesIfPresent(final Set<? extends ResourceGroup> resourceGroups);

  default RoleAssignment withRoleId(final Long roleId) {
    setRoleId(roleId);
    return this;
  }

  default RoleAssignment withTenantId(final String tenantId) {
    setTenantId(tenantId);
    return this;
  }

  /**
   * Takes no argument and stamps the current time read from the UTC clock. LocalDateTime drops the
   * zone, so readers must treat the stored value as UTC for it to compare correctly across hosts.
   */
  default RoleAssignment withAssignedDate() {
    LocalDateTime localDateTime = LocalDateTime.now(Clock.systemUTC());
    setAssignedDate(localDateTime);
    return this;
  }

  default RoleAssignment withExpiresAt (final LocalDateTime expiresAt) {
    setExpiresAt(expiresAt);
    return this;
  }

  default RoleAssignment withId(final Integer id) {
    setId(id);
    return this;
  }

  default RoleAssignment withRole(final Role role) {
    setRole(role);
    // Copies the role's id so that getRoleId matches getRole. A null role throws
    // NullPointerException here, after setRole has already stored null. A role whose id is still
    // null leaves roleId null.
    setRoleId(role.getId());
    return this;
  }

  default RoleAssignment withResourceGroups(
      final Set<? extends ResourceGroup> resourceGroups) {
    setResourceGroups(resourceGroups);
    return this;
  }
}
