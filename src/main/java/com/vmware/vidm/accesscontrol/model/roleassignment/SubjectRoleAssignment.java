package com.vmware.vidm.accesscontrol.model.roleassignment;

import java.time.LocalDateTime;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * One role to assign or remove: the role name, the resource group ids it is limited to and an
 * optional expiry. Equality uses all three.
 */
public class SubjectRoleAssignment {
  private String roleName;
  private Set<String> resources;
  private LocalDateTime expiresAt;

  public String getRoleName() {
    return roleName;
  }

  public void setRoleName(String roleName) {
    this.roleName = roleName;
  }

  public Set<String> getResources() {
    return resources;
  }

  public void setResources(Set<String> resources) {
    this.resources = resources;
  }

  /**
   * Adds the given resource ids to this assignment's resources; null adds nothing.
   */
  public void addResources(Set<String> resources) {
    if (resources == null) {
      return;
    }
    if (this.resources == null) {
      this.resources = new LinkedHashSet<>();
    }
    this.resources.addAll(resources);
  }

  public LocalDateTime getExpiresAt() {
    return expiresAt;
  }

  public void setExpiresAt(LocalDateTime expiresAt) {
    this.expiresAt = expiresAt;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) return false;
    SubjectRoleAssignment that = (SubjectRoleAssignment) o;
    return Objects.equals(roleName, that.roleName) && Objects.equals(resources, that.resources)
        && Objects.equals(expiresAt, that.expiresAt);
  }

  @Override
  public int hashCode() {
    return Objects.hash(roleName, resources, expiresAt);
  }
}
