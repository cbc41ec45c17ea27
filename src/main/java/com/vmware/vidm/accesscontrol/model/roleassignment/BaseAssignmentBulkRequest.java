/*
 * Carries a list of subject role assignments, with value equality on that list; it is extended by
 * AssignmentBulkRequest.
 */
package com.vmware.vidm.accesscontrol.model.roleassignment;

import java.util.List;
import java.util.Objects;

public class BaseAssignmentBulkRequest {

  protected List<SubjectRoleAssignment> roles;

  public List<SubjectRoleAssignment> getRoles() {
    return roles;
  }

  public void setRoles(List<SubjectRoleAssignment> roles) {
    this.roles = roles;
  }

  /**
   * Returns the base type, so a chain started on a subclass loses the subclass type after this
   * call.
   */
  public BaseAssignmentBulkRequest withRoles(List<SubjectRoleAssignment> roles) {
    this.setRoles(roles);
    return this;
  }
  /**
   * Uses exact class matching, so a subclass instance is never equal to a base instance; null
   * gives false.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) return false;
    BaseAssignmentBulkRequest that = (BaseAssignmentBulkRequest) o;
    return Objects.equals(roles, that.roles);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(roles);
  }
}
