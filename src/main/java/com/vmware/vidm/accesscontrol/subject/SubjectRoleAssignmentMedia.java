/*
 * Request entry carrying the roles to assign to or remove from one subject. The list must hold
 * between one and ten non-null entries, each cascaded into BaseSubjectRoleAssignmentMedia
 * validation, including its expiry check. NON_NULL leaves a null roles field out of serialized
 * JSON, and equality combines AbstractMediaType's equals with the roles list in order.
 */
package com.vmware.vidm.accesscontrol.subject;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Objects;

@Schema(description = "Represents a role assignments to a subject (client, user, or group).")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubjectRoleAssignmentMedia extends AbstractMediaType {

    /**
     * NotEmpty rejects null and an empty list; an eleventh entry fails Size; a null element fails
     * NotNull before its own constraints matter.
     */
    @NotEmpty(message = "subject.role.assignment.required")
    @Size(max = 10, message = "subject.role.assignment.max.size")
    private List<@Valid @NotNull(message = "subject.role.assignment.required")
            BaseSubjectRoleAssignmentMedia> roles;

    @Schema(description = "List of role assignments for the given subject (client, user, or group)")
    public List<BaseSubjectRoleAssignmentMedia> getRoles() {
        return roles;
    }

    public void setRoles(final List<BaseSubjectRoleAssignmentMedia> roles) {
        this.roles = roles;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final SubjectRoleAssignmentMedia that = (SubjectRoleAssignmentMedia) o;
        return Objects.equals(roles, that.roles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), roles);
    }
}
