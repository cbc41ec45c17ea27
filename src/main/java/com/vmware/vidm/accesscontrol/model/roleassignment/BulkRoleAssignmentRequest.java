/*
 * Bulk request holding the role assignments to add, the ones to remove and the tenant they apply
 * to. Both groups are Sets of AssignmentBulkRequest, so entries are kept distinct by that class's
 * equals and hashCode, meaning the roles and subjects.
 */
package com.vmware.vidm.accesscontrol.model.roleassignment;

import java.util.Objects;
import java.util.Set;

public class BulkRoleAssignmentRequest {
  /**
   * An entry changed after it is put into one of these sets keeps its old hash bucket, so later
   * lookups or removals may miss it.
   */
  private Set<AssignmentBulkRequest> assignRoles;
  private Set<AssignmentBulkRequest> removeRoles;
  private String tenantId;

  public Set<AssignmentBulkRequest> getAssignRoles() {
    return assignRoles;
  }

  public void setAssignRoles(Set<AssignmentBulkRequest> assignRoles) {
    this.assignRoles = assignRoles;
  }

  public Set<AssignmentBulkRequest> getRemoveRoles() {
    return removeRoles;
  }

  public void setRemoveRoles(Set<AssignmentBulkRequest> removeRoles) {
    this.removeRoles = removeRoles;
  }

  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  /**
   * Two requests are equal only when both sets and the tenant id match; null fields compare equal
   * to null.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) return false;
    BulkRoleAssignmentRequest that = (BulkRoleAssignmentRequest) o;
    return Objects.equals(assignRoles, that.assignRoles) && Objects.equals(removeRoles, that.removeRoles) && Objects.equals(tenantId, that.tenantId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(assignRoles, removeRoles, tenantId);
  }
}
