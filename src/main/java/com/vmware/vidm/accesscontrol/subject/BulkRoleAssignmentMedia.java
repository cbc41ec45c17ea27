/*
 * Bulk request holding up to 20 assign batches and up to 20 remove batches, each an
 * AssignmentBulkMedia pairing roles with subjects. Either set may be null, since Size accepts
 * null. Equality and hashing also include AbstractMediaType's equals and hashCode.
 */
package com.vmware.vidm.accesscontrol.subject;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.accesscontrol.annotation.OnAssign;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;
import jakarta.validation.groups.ConvertGroup;

import java.util.Objects;
import java.util.Set;

@Schema(description = "Request payload for updating roles to multiple subjects in bulk.")
public class BulkRoleAssignmentMedia extends AbstractMediaType {

    /**
     * ConvertGroup switches cascaded validation of the assign batches from the default group to
     * OnAssign, which turns on AssignmentBulkMedia's NotEmpty checks, so each assign batch needs
     * at least one role and one subject.
     */
    @JsonProperty("assign_roles")
    @Size(max = 20, message = "subject.role.assignment.max.size")
    @Valid
    @ConvertGroup(to = OnAssign.class)
    private Set<@Valid @NotNull(message = "subject.role.assignment.required") AssignmentBulkMedia> assignRoles;

    /**
     * No group conversion here, so remove batches are cascaded under the default group and their
     * OnAssign-only NotEmpty checks do not run.
     */
    @JsonProperty("remove_roles")
    @Size(max = 20, message = "subject.role.assignment.max.size")
    private Set<@Valid @NotNull(message = "subject.role.assignment.required") AssignmentBulkMedia> removeRoles;

    public Set<AssignmentBulkMedia> getAssignRoles() {
        return assignRoles;
    }

    public void setAssignRoles(final Set<AssignmentBulkMedia> assignRoles) {
        this.assignRoles = assignRoles;
    }

    public Set<AssignmentBulkMedia> getRemoveRoles() {
        return removeRoles;
    }

    public void setRemoveRoles(final Set<AssignmentBulkMedia> removeRoles) {
        this.removeRoles = removeRoles;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final BulkRoleAssignmentMedia that = (BulkRoleAssignmentMedia) o;
        return Objects.equals(assignRoles, that.assignRoles)
                && Objects.equals(removeRoles, that.removeRoles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), assignRoles, removeRoles);
    }
}
