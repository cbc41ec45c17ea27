/*
 * Defines a role within a tenant: a name unique per tenant, a type, a display name, a description,
 * an enabled flag and a list of sub-roles, plus version data from Versioned. Sub-roles can be
 * replaced as a whole through setSubRoleList, or changed through addSubRole and removeSubRoles,
 * which implementations define. The with* defaults set a field and return this, so a role can be
 * built by chaining.
 */
package com.vmware.vidm.accesscontrol.model;

import com.vmware.vidm.audit.annotations.Identifier;

import jakarta.annotation.Nonnull;

import java.util.List;

/**
 * This interface is used to expose Roles from Access Control Module.
 */
@Nonnull
public interface Role extends Versioned {

  Long getId();

  void setId(Long id);

  /**
   * Audit identifies a role by its name, which is unique within its tenant.
   */
  @Identifier(
      unique = Identifier.Scope.TENANT
  )
  String getRoleName();
  void setRoleName(final String roleName);

  String getRoleType();
  void setRoleType(final String roleType);

  String getTenantId();
  void setTenantId(final String tenantId);

  String getDisplayName();
  void setDisplayName(final String displayName);

  String getDescription();
  void setDescription(final String description);

  Boolean isRoleEnabled();
  void setRoleEnabled(final Boolean roleEnabled);

  void addSubRole(Role subRole);

  void removeSubRoles(List<Role> subRoles);

  List<Role> getSubRoleList();
  void setSubRoleList(final List<Role> subRoles);

  default Role withRoleName(final String roleName) {
    setRoleName(roleName);
    return this;
  }

  default Role withRoleType(final String roleType) {
    setRoleType(roleType);
    return this;
  }

  default Role withTenantId(final String tenantId) {
    setTenantId(tenantId);
    return this;
  }

  default Role withDisplayName(final String displayName) {
    setDisplayName(displayName);
    return this;
  }

  default Role withDescription(final String description) {
    setDescription(description);
    return this;
  }

  /**
   * Takes a primitive boolean, so this path never leaves the flag null, although setRoleEnabled
   * itself accepts null.
   */
  default Role withIsRoleEnabled(final boolean isRoleEnabled) {
    setRoleEnabled(isRoleEnabled);
    return this;
  }

  /**
   * Replaces the whole sub-role list with the given one rather than appending to it.
   */
  default Role withSubRoles(final List<Role> subRoles) {
    setSubRoleList(subRoles);
    return this;
  }

  default Role withId(final Long id) {
    setId(id);
    return this;
  }
  

}
