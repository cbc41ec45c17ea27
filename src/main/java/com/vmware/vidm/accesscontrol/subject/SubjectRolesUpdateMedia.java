/*
 * Single-subject request listing role entries to assign and to remove, each set capped at ten
 * SubjectRoleAssignmentMedia entries that themselves hold one to ten roles. Both sides are
 * validated the same way under the default group, unlike the bulk request where only assign
 * batches switch to OnAssign. Null sets pass Size and are left out of serialized JSON by NON_NULL.
 * MEDIA_TYPE gives the request content type.
 */
package com.vmware.vidm.accesscontrol.subject;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Objects;
import java.util.Set;

@Schema(description = "Request for assigning and removing roles for a subject")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubjectRolesUpdateMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = "application/vnd.vmware.horizon.manager.accesscontrol.update.roles+json";

    /**
     * Each element is cascaded, so a single entry with an expired role or a blank role name fails
     * the whole request.
     */
    @JsonProperty("assign_roles")
    @Size(max = 10, message = "subject.role.assignment.max.size")
    private Set<@Valid @NotNull(message = "subject.role.assignment.required")
            SubjectRoleAssignmentMedia> assignRoles;

    @JsonProperty("remove_roles")
    @Size(max = 10, message = "subject.role.assignment.max.size")
    private Set<@Valid @NotNull(message = "subject.role.assignment.required")
            SubjectRoleAssignmentMedia> removeRoles;

    @Schema(description = "List of roles to assign to the subject")
    public Set<SubjectRoleAssignmentMedia> getAssignRoles() {
        return assignRoles;
    }

    public void setAssignRoles(final Set<SubjectRoleAssignmentMedia> assignRoles) {
        this.assignRoles = assignRoles;
    }

    @Schema(description = "List of roles to remove from the subject")
    public Set<SubjectRoleAssignmentMedia> getRemoveRoles() {
        return removeRoles;
    }

    public void setRemoveRoles(final Set<SubjectRoleAssignmentMedia> removeRoles) {
        this.removeRoles = removeRoles;
    }

    /**
     * Unlike BulkRoleAssignmentMedia, equality skips AbstractMediaType's equals and compares only
     * the two sets.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SubjectRolesUpdateMedia that = (SubjectRolesUpdateMedia) o;
        return Objects.equals(assignRoles, that.assignRoles)
                && Objects.equals(removeRoles, that.removeRoles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(assignRoles, removeRoles);
    }
}
