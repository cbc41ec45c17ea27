/*
 * Subject id and SubjectType pair from a request, compared by value. hashCode covers the same two
 * fields, so it works as a set or map key.
 */
package com.vmware.vidm.accesscontrol.model.roleassignment;

import com.vmware.vidm.accesscontrol.model.SubjectType;

import java.util.Objects;

/**
 * A subject named in a role assignment request: its id and type. Equality uses both.
 */
public class SubjectAssignment {
  private String id;
  private SubjectType type;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public SubjectType getType() {
    return type;
  }

  public void setType(SubjectType type) {
    this.type = type;
  }

  @Override
  public boolean equals(Object o) {
    // There is no same-instance shortcut, but such a call still returns true through the field
    // checks. A subclass instance never equals this one.
    if (o == null || getClass() != o.getClass()) return false;
    SubjectAssignment that = (SubjectAssignment) o;
    // type is compared by reference, which for enum constants is identity. For example, id "7"
    // with type group differs from id "7" with a null type.
    return Objects.equals(id, that.id) && type == that.type;
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, type);
  }
}
