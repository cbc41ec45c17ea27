/*
 * Request body for replacing a role: the base display name, description and active flag plus a
 * full sub-role set, all of which become required. The required rules sit on getter overrides.
 * Bean Validation checks them alongside the field rules inherited from BaseRoleMedia, so a display
 * name must be non-blank and also meet the 3 to 64 length and the pattern. equals and hashCode add
 * the sub-role set to the base comparison.
 */
package com.vmware.vidm.accesscontrol.role;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.Objects;
import java.util.Set;

@Schema(description = "Request body for fully replacing a custom role.")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RoleReplaceMedia extends BaseRoleMedia {

    /**
     * Same rules as RoleMedia's sub-roles: non-null, non-empty, and every element non-null and
     * valid.
     */
    @JsonProperty("sub_roles")
    @NotEmpty(message = "role.required.sub.roles")
    private Set<@Valid @NotNull(message = "role.required.sub.roles") SubRoleMedia> subRoles;

    @Schema(description = "List of sub-roles within the main role")
    public Set<SubRoleMedia> getSubRoles() {
        return subRoles;
    }

    public void setSubRoles(final Set<SubRoleMedia> subRoles) {
        this.subRoles = subRoles;
    }

    @Override
    @NotBlank(message = "role.required.display.name")
    public String getDisplayName() {
        return super.getDisplayName();
    }

    /**
     * Makes is_active mandatory here, where the base class allows a null Boolean.
     */
    @Override
    @NotNull(message = "role.required.is.active")
    public Boolean getActive() {
        return super.getActive();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final RoleReplaceMedia that = (RoleReplaceMedia) o;
        return Objects.equals(subRoles, that.subRoles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), subRoles);
    }

    public RoleReplaceMedia withSubRoles(final Set<SubRoleMedia> subRoles) {
        this.subRoles = subRoles;
        return this;
    }
}
