/*
 * Groups a list of role entries with a set of subjects so that each entry applies to every subject
 * in the batch. The NotEmpty checks on both collections belong only to the OnAssign group, so they
 * run only when validation uses that group, as BulkRoleAssignmentMedia arranges for its assign
 * batches; otherwise null or empty collections pass. It does not extend AbstractMediaType, and
 * equality compares roles in list order and subjects as a set.
 */
package com.vmware.vidm.accesscontrol.subject;

import com.vmware.vidm.accesscontrol.annotation.OnAssign;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Objects;
import java.util.Set;

@Schema(description = "Represents one \"batch\" of role assignments or removals for multiple subjects.")
public class AssignmentBulkMedia {

    @Valid
    @NotEmpty(message = "subject.role.assignment.required", groups = OnAssign.class)
    private List<@Valid @NotNull(message = "subject.role.assignment.required")
            BaseSubjectRoleAssignmentMedia> roles;

    @Valid
    @NotEmpty(message = "subject.assignment.subjects.required", groups = OnAssign.class)
    private Set<@Valid @NotNull(message = "subject.assignment.subjects.required") SubjectMedia> subjects;

    @Schema(description = "List of roles to assign or remove for the specified subjects")
    public List<BaseSubjectRoleAssignmentMedia> getRoles() {
        return roles;
    }

    public void setRoles(final List<BaseSubjectRoleAssignmentMedia> roles) {
        this.roles = roles;
    }

    @Schema(description = "Set of subjects (clients, users, or groups) to which roles will be assigned or from"
            + " which they will be removed")
    public Set<SubjectMedia> getSubjects() {
        return subjects;
    }

    public void setSubjects(final Set<SubjectMedia> subjects) {
        this.subjects = subjects;
    }

    /**
     * A duplicate subject collapses in the set, while repeated role entries stay in the list and
     * take part in equality.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final AssignmentBulkMedia that = (AssignmentBulkMedia) o;
        return Objects.equals(roles, that.roles) && Objects.equals(subjects, that.subjects);
    }

    @Override
    public int hashCode() {
        return Objects.hash(roles, subjects);
    }
}
