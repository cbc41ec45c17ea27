/*
 * Records the result of one role change for one subject as a mutable value. It is built with
 * chained with-methods, and each sets one field and returns the same instance. Equality and
 * hashing cover all eight fields. Two results therefore match only when subject, role, reason,
 * status and operation all agree.
 */
package com.vmware.vidm.accesscontrol.model.roleassignment;

import java.util.Objects;

/**
 * The outcome of assigning or removing one role for one subject.
 */
public class SubjectAssignmentResult {

  /**
   * Records which direction the change went. It is kept apart from status so that a failed removal
   * can be told from a failed grant.
   */
  public enum AssignmentOperation {
    ASSIGN,
    UNASSIGN
  }

  public enum AssignmentStatus {
    SUCCESS,
    ERROR
  }

  private String id;
  private String type;
  private String displayName;
  private String roleName;
  private String roleDisplayName;
  private String reason;
  private AssignmentStatus status;
  private AssignmentOperation operation;

  public String getId() {
    return id;
  }

  public SubjectAssignmentResult withId(String id) {
    this.id = id;
    return this;
  }

  public String getType() {
    return type;
  }

  public SubjectAssignmentResult withType(String type) {
    this.type = type;
    return this;
  }

  public String getDisplayName() {
    return displayName;
  }

  public SubjectAssignmentResult withDisplayName(String displayName) {
    this.displayName = displayName;
    return this;
  }

  public String getRoleName() {
    return roleName;
  }

  public SubjectAssignmentResult withRoleName(String roleName) {
    this.roleName = roleName;
    return this;
  }

  public String getRoleDisplayName() {
    return roleDisplayName;
  }

  public SubjectAssignmentResult withRoleDisplayName(String roleDisplayName) {
    this.roleDisplayName = roleDisplayName;
    return this;
  }

  public String getReason() {
    return reason;
  }

  public SubjectAssignmentResult withReason(String reason) {
    this.reason = reason;
    return this;
  }

  public AssignmentStatus getStatus() {
    return status;
  }

  public SubjectAssignmentResult withStatus(AssignmentStatus status) {
    this.status = status;
    return this;
  }

  public AssignmentOperation getOperation() {
    return operation;
  }

  public SubjectAssignmentResult withOperation(AssignmentOperation operation) {
    this.operation = operation;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    // There is no identity shortcut. Null, a subclass instance or any other class is unequal, and
    // comparing with itself still goes through the field checks.
    if (o == null || getClass() != o.getClass()) return false;
    SubjectAssignmentResult that = (SubjectAssignmentResult) o;
    // The enum fields use == because each constant is a single instance. The strings go through
    // Objects.equals, so two nulls count as equal.
    return Objects.equals(id, that.id) && Objects.equals(type, that.type)
        && Objects.equals(displayName, that.displayName) && Objects.equals(roleName, that.roleName)
        && Objects.equals(roleDisplayName, that.roleDisplayName) && Objects.equals(reason, that.reason)
        && status == that.status && operation == that.operation;
  }

  @Override
  public int hashCode() {
    // Hashes the same eight fields that equals compares, so equal results hash alike. Changing a
    // field after putting the object in a set or map leaves it under its old hash.
    return Objects.hash(id, type, displayName, roleName, roleDisplayName, reason, status, operation);
  }
}
