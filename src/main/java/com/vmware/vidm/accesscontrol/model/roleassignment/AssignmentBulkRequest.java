/*
 * Bulk request that pairs a set of subjects with the inherited list of role assignments, with
 * value equality over both.
 */
package com.vmware.vidm.accesscontrol.model.roleassignment;

import java.util.Objects;
import java.util.Set;

public class AssignmentBulkRequest extends BaseAssignmentBulkRequest {
  private Set<SubjectAssignment> subjects;

  public Set<SubjectAssignment> getSubjects() {
    return subjects;
  }

  public void setSubjects(Set<SubjectAssignment> subjects) {
    this.subjects = subjects;
  }

  public AssignmentBulkRequest withSubjects(Set<SubjectAssignment> subjects) {
    this.setSubjects(subjects);
    return this;
  }


  /**
   * Compares the inherited roles as well as subjects; the getClass test means an instance never
   * equals a plain BaseAssignmentBulkRequest with the same roles.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) return false;
    AssignmentBulkRequest bulkRequest = (AssignmentBulkRequest) o;
    return Objects.equals(roles, bulkRequest.roles) && Objects.equals(subjects, bulkRequest.subjects);
  }

  /**
   * Hashes the same two fields equals compares, so equal requests collapse to one entry in a Set.
   */
  @Override
  public int hashCode() {
    return Objects.hash(roles, subjects);
  }
}
