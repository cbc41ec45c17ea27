/*
 * Models a named group of resources within a tenant that can be enabled or disabled, with version
 * data from Versioned. Each with* default sets one field and returns this for chaining.
 * RoleAssignment links a role to sets of these groups.
 */
package com.vmware.vidm.accesscontrol.model;

import com.vmware.vidm.audit.annotations.Identifier;

import jakarta.annotation.Nonnull;

import java.util.Set;

@Nonnull
public interface ResourceGroup extends Versioned {

  Integer getId();

  void setId(Integer id);

  /**
   * Audit treats resourceId as unique within a tenant rather than globally.
   */
  @Identifier(
      unique = Identifier.Scope.TENANT
  )
  String getResourceId();
  void setResourceId(String resourceId);

  String getName();
  void setName(String name);

  String getTenantId();
  void setTenantId(String tenantId);

  /**
   * Boxed Boolean, so an unset flag reads as null, and unboxing it in a condition throws
   * NullPointerException.
   */
  Boolean isResourceEnabled();
  void setResourceEnabled(Boolean isResourceEnabled);

  Set<Resource> getResources();
  void setResources(Set<Resource> resources);

  default ResourceGroup withResourceId(String resourceId) {
    setResourceId(resourceId);
    return this;
  }

  default ResourceGroup withName(String name) {
    setName(name);
    return this;
  }

  default ResourceGroup withTenantId(String tenantId) {
    setTenantId(tenantId);
    return this;
  }

  /**
   * Named withEnabled rather than after the setter, but it writes the same resource-enabled flag.
   */
  default ResourceGroup withEnabled(Boolean isResourceEnabled) {
    setResourceEnabled(isResourceEnabled);
    return this;
  }

  default ResourceGroup withResources(Set<com.vmware.vidm.accesscontrol.model.Resource> resources) {
    setResources(resources);
    return this;
  }

}
