/*
 * Request body for a partial role update: the nullable base fields plus separate sets of sub-roles
 * to add and to remove. No field in this body is mandatory, so it can carry any subset of them.
 * NON_NULL keeps unset fields out of serialized output. equals and hashCode add both sets to the
 * base comparison.
 */
package com.vmware.vidm.accesscontrol.role;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Objects;
import java.util.Set;

@Schema(description = "Request body for partially updating a custom role.")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RoleUpdateMedia extends BaseRoleMedia {
    /**
     * No NotEmpty rule, so null or an empty set passes. When the set is present, each element must
     * be non-null and satisfy SubRoleMedia's rules.
     */
    @JsonProperty("add_sub_roles")
    private Set<@Valid @NotNull(message = "role.required.sub.roles") SubRoleMedia> addSubRoles;

    @JsonProperty("remove_sub_roles")
    private Set<@Valid @NotNull(message = "role.required.sub.roles") SubRoleRemovalMedia> removeSubRoles;

    @Schema(description = "List of sub-roles to add to the role.")
    public Set<SubRoleMedia> getAddSubRoles() {
        return addSubRoles;
    }

    public void setAddSubRoles(final Set<SubRoleMedia> addSubRoles) {
        this.addSubRoles = addSubRoles;
    }

    @Schema(description = "List of sub-roles to remove from the role.")
    public Set<SubRoleRemovalMedia> getRemoveSubRoles() {
        return removeSubRoles;
    }

    public void setRemoveSubRoles(final Set<SubRoleRemovalMedia> removeSubRoles) {
        this.removeSubRoles = removeSubRoles;
    }

    /**
     * Compares both sets through their elements' equals, after the getClass and parent checks.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        RoleUpdateMedia that = (RoleUpdateMedia) o;
        return Objects.equals(addSubRoles, that.addSubRoles) && Objects.equals(removeSubRoles,
            that.removeSubRoles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), addSubRoles, removeSubRoles);
    }

    public RoleUpdateMedia withAddSubRoles(final Set<SubRoleMedia> addSubRoles) {
        this.addSubRoles = addSubRoles;
        return this;
    }

    public RoleUpdateMedia withRemoveSubRoles(final Set<SubRoleRemovalMedia> removeSubRoles) {
        this.removeSubRoles = removeSubRoles;
        return this;
    }
}
