/*
 * Result wrapper that holds one result per subject, with value equality on that list.
 */
package com.vmware.vidm.accesscontrol.model.roleassignment;

import java.util.List;
import java.util.Objects;

public class BulkSubjectRoleAssignmentResult {
  private List<SubjectAssignmentResult> subjects;

  public List<SubjectAssignmentResult> getSubjects() {
    return subjects;
  }

  public void setSubjects(List<SubjectAssignmentResult> subjects) {
    this.subjects = subjects;
  }

  /**
   * List equality is order-sensitive, so the same results in another order are not equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) return false;
    BulkSubjectRoleAssignmentResult that = (BulkSubjectRoleAssignmentResult) o;
    return Objects.equals(subjects, that.subjects);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(subjects);
  }
}
