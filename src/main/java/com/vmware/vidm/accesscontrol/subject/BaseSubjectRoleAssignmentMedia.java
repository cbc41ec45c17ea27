/*
 * Holds one requested role: its name, an optional expiry and an optional set of resources that
 * scope it. Besides the field constraints, validation calls isExpiresAtInFuture, so an entry whose
 * expiry is not ahead of the current clock is rejected. The same entry can pass now and fail when
 * validated again later.
 */
package com.vmware.vidm.accesscontrol.subject;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.accesscontrol.annotation.ToLowerCase;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.Objects;
import java.util.Set;

@Schema(description = "Base class for subject-role assignment representations")
public class BaseSubjectRoleAssignmentMedia extends AbstractMediaType {

    @JsonProperty("role_name")
    @NotBlank(message = "role.required.name")
    @Size(max = 64, message = "role.invalid.name.length")
    @ToLowerCase
    private String roleName;

    /**
     * Carries no constraint of its own; a null value means no expiry and passes the future check.
     */
    @JsonProperty("expires_at")
    private Long expiresAt;

    /**
     * Size accepts null, so resources may be omitted; when present there may be at most ten, each
     * non-blank.
     */
    @Size(max = 10, message = "subject.resource.role.max.size")
    private Set<@NotBlank(message = "subject.role.resource.required") String> resources;

    @Schema(description = "The name of the role", example = "admin")
    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(final String roleName) {
        this.roleName = roleName;
    }

    @Schema(description = "Epoch time in seconds when the role expires. Must be in the future",
            example = "1700000000")
    public Long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(final Long expiresAt) {
        this.expiresAt = expiresAt;
    }

    @Schema(description = "List of resources this role is scoped to", example = "[\"res1\", \"res2\"]")
    public Set<String> getResources() {
        return resources;
    }

    public void setResources(final Set<String> resources) {
        this.resources = resources;
    }

    /**
     * Values above 100000000000 are taken as milliseconds and divided by 1000: 1700000000000
     * becomes 1700000000, while 1700000000 is used as seconds unchanged. The comparison is strict,
     * so a value equal to the current epoch second fails.
     */
    @AssertTrue(message = "subject.role.assignment.expires.validation")
    private boolean isExpiresAtInFuture() {
        if (expiresAt == null) {
            return true;
        }

        // accept both seconds and milliseconds
        final long value = expiresAt > 100000000000L ? expiresAt / 1000 : expiresAt;
        return value > Instant.now().getEpochSecond();
    }

    /**
     * Equality ignores superclass state and compares only the three fields.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final BaseSubjectRoleAssignmentMedia that = (BaseSubjectRoleAssignmentMedia) o;
        return Objects.equals(roleName, that.roleName)
                && Objects.equals(resources, that.resources)
                && Objects.equals(expiresAt, that.expiresAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(roleName, resources, expiresAt);
    }
}
