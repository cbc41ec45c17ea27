/*
 * Records what happened for one subject and role during assignment: the subject's id, name and
 * type, the role's name and display name, a success flag, the resulting assignment and an error
 * message. The static factories fill the subject part, the role part or both; callers then set
 * success, assignment or error.
 */
package com.vmware.vidm.accesscontrol.model.roleassignment;

import com.vmware.vidm.accesscontrol.model.Role;
import com.vmware.vidm.accesscontrol.model.RoleAssignment;
import com.vmware.vidm.accesscontrol.model.Subject;
import com.vmware.vidm.accesscontrol.model.SubjectType;

public class RoleAssignmentOutcome {
  private String subjectId;
  private String subjectName;
  private SubjectType subjectType;
  private String roleName;
  private String roleDisplayName;
  /**
   * A primitive flag that stays false until setSuccess(true) is called, so a new outcome reads as
   * failed.
   */
  private boolean success;
  /**
   * The resulting assignment; it stays null until a caller sets it.
   */
  private RoleAssignment assignment;
  /**
   * The error text, which stays null until a caller sets it.
   */
  private String errorMessage;

  public RoleAssignmentOutcome() {
  }

  public RoleAssignmentOutcome(final String subjectId, final String subjectName, final SubjectType subjectType) {
    this.subjectId = subjectId;
    this.subjectName = subjectName;
    this.subjectType = subjectType;
  }

  /**
   * The display name comes first here, the reverse of the field order; withRole passes them in
   * that order.
   */
  public RoleAssignmentOutcome(String roleDisplayName, String roleName) {
    this.roleDisplayName = roleDisplayName;
    this.roleName = roleName;
  }

  /**
   * Calls toString on the UUID, so a subject with a null id throws NullPointerException here.
   */
  public static RoleAssignmentOutcome withSubject(Subject subject) {
    return new RoleAssignmentOutcome(subject.getId().toString(), subject.getName(), subject.getType());
  }

  public static RoleAssignmentOutcome withRole(Role role) {
    return new RoleAssignmentOutcome(role.getDisplayName(), role.getRoleName());
  }

  /**
   * Builds from the subject constructor, then copies both role names through setters, giving an
   * outcome with all five identity fields set.
   */
  public static RoleAssignmentOutcome withSubjectAndRole(Subject subject, Role role) {
    RoleAssignmentOutcome ret = new RoleAssignmentOutcome(subject.getId().toString(), subject.getName(), subject.getType());
    ret.setRoleName(role.getRoleName());
    ret.setRoleDisplayName(role.getDisplayName());
    return ret;
  }

  public String getSubjectId() {
    return subjectId;
  }

  public void setSubjectId(String subjectId) {
    this.subjectId = subjectId;
  }

  public String getSubjectName() {
    return subjectName;
  }

  public void setSubjectName(String subjectName) {
    this.subjectName = subjectName;
  }

  public SubjectType getSubjectType() {
    return subjectType;
  }

  public void setSubjectType(SubjectType subjectType) {
    this.subjectType = subjectType;
  }

  public String getRoleName() {
    return roleName;
  }

  public void setRoleName(String roleName) {
    this.roleName = roleName;
  }

  public String getRoleDisplayName() {
    return roleDisplayName;
  }

  public void setRoleDisplayName(String roleDisplayName) {
    this.roleDisplayName = roleDisplayName;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public RoleAssignment getAssignment() {
    return assignment;
  }

  public void setAssignment(RoleAssignment assignment) {
    this.assignment = assignment;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }
}
