/*
 * Request to change the roles of one subject in a tenant, given by subject type and id, with sets
 * of role groups to assign and to remove. Fluent with* methods set fields and return the same
 * instance. Equality covers all five fields.
 */
package com.vmware.vidm.accesscontrol.model.roleassignment;

import com.vmware.vidm.accesscontrol.model.SubjectType;

import java.util.Objects;
import java.util.Set;

public class SubjectRolesUpdateRequest {
  private String tenantId;
  private SubjectType subjectType;
  private String subjectId;
  /**
   * The role groups are Sets of the base type, so two groups with equal role lists count as one
   * entry.
   */
  private Set<BaseAssignmentBulkRequest> assignRoles;
  private Set<BaseAssignmentBulkRequest> removeRoles;

  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  public Set<BaseAssignmentBulkRequest> getAssignRoles() {
    return assignRoles;
  }

  public void setAssignRoles(Set<BaseAssignmentBulkRequest> assignRoles) {
    this.assignRoles = assignRoles;
  }

  public Set<BaseAssignmentBulkRequest> getRemoveRoles() {
    return removeRoles;
  }

  public void setRemoveRoles(Set<BaseAssignmentBulkRequest> removeRoles) {
    this.removeRoles = removeRoles;
  }

  public SubjectType getSubjectType() {
    return subjectType;
  }

  public void setSubjectType(SubjectType subjectType) {
    this.subjectType = subjectType;
  }

  public String getSubjectId() {
    return subjectId;
  }

  public void setSubjectId(String subjectId) {
    this.subjectId = subjectId;
  }

  /**
   * Goes through the setter, while the other with* methods below write the fields directly; an
   * overridden setter affects only this one.
   */
  public SubjectRolesUpdateRequest withTenantId(String tenantId) {
    this.setTenantId(tenantId);
    return this;
  }

  public SubjectRolesUpdateRequest withAssignRoles(Set<BaseAssignmentBulkRequest> assignRoles) {
    this.assignRoles = assignRoles;
    return this;
  }

  public SubjectRolesUpdateRequest withRemoveRoles(Set<BaseAssignmentBulkRequest> removeRoles) {
    this.removeRoles = removeRoles;
    return this;
  }

  public SubjectRolesUpdateRequest withSubjectType(SubjectType subjectType) {
    this.subjectType = subjectType;
    return this;
  }

  public SubjectRolesUpdateRequest withSubjectId(String subjectId) {
    this.subjectId = subjectId;
    return this;
  }

  /**
   * The enum subjectType is compared with ==, and the other fields with Objects.equals, so nulls
   * on both sides match.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) return false;
    SubjectRolesUpdateRequest that = (SubjectRolesUpdateRequest) o;
    return Objects.equals(tenantId, that.tenantId) && subjectType == that.subjectType && Objects.equals(subjectId, that.subjectId) && Objects.equals(assignRoles, that.assignRoles) && Objects.equals(removeRoles, that.removeRoles);
  }

  @Override
  public int hashCode() {
    return Objects.hash(tenantId, subjectType, subjectId, assignRoles, removeRoles);
  }
}
