/*
 * Represents a full role: name, display name, description, active flag and a non-empty set of
 * sub-roles, exchanged under MEDIA_TYPE. Jackson maps the snake_case keys and leaves null fields
 * out of output. Bean Validation checks the field annotations and cascades into each SubRoleMedia
 * in the set. Unlike BaseRoleMedia, the active flag is a primitive defaulting to true, and name
 * and display name must be non-blank. Setters and the fluent with-methods write the same fields,
 * and equals, hashCode and toString cover all five fields.
 */
package com.vmware.vidm.accesscontrol.role;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.accesscontrol.annotation.ToLowerCase;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.Objects;
import java.util.Set;

@Schema(name = "RoleMedia", description = "Represents a role with its sub-roles")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RoleMedia extends AbstractMediaType {
    public static final String ROLE_DISPLAY_NAME_PATTERN = "^[a-zA-Z0-9-_.@ ]*$";
    public static final String ROLE_NAME_PATTERN = "^[a-zA-Z0-9-_.@ ]*$";

    public static final String MEDIA_TYPE = "application/vnd.vmware.horizon.manager.accesscontrol.roles+json";


    /**
     * NotBlank rejects null and whitespace-only names. A name like "admin" passes all three
     * checks, while a 65-character name fails the size rule.
     */
    @NotBlank(message = "role.required.name")
    @Size(min = 3, max = 64, message = "role.invalid.name.length")
    @Pattern(regexp = ROLE_NAME_PATTERN, message = "role.invalid.name")
    @ToLowerCase
    private String name;

    @Size(max = 255, message = "role.invalid.description.length")
    private String description;

    @JsonProperty("display_name")
    @NotBlank(message = "role.required.display.name")
    @Size(min = 3, max = 64, message = "role.invalid.display.name.length")
    @Pattern(regexp = ROLE_DISPLAY_NAME_PATTERN, message = "role.invalid.display.name")
    private String displayName;

    /**
     * A primitive with an initializer, so a JSON body without is_active leaves it true, and
     * NON_NULL never drops it from output.
     */
    @JsonProperty("is_active")
    private boolean isActive = true;

    /**
     * The set itself must be non-null and non-empty, and each element must be non-null and pass
     * its own rules. Elements are deduplicated by SubRoleMedia.equals, so changing a sub-role
     * after it is in the set can break hash-based lookup.
     */
    @JsonProperty("sub_roles")
    @NotEmpty(message = "role.required.sub.roles")
    private Set<@Valid @NotNull(message = "role.required.sub.roles") SubRoleMedia> subRoles;

    @Schema(description = "The name of the role", example = "admin")
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Schema(description = "A description of the role", example = "<role_description>")
    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    @Schema(description = "The display name of the role", example = "<role_display_name>")
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    @Schema(description = "Indicates if the role is currently active", example = "true", defaultValue = "true")
    @JsonProperty("is_active")
    public boolean getActive() {
        return isActive;
    }

    public void setActive(final boolean active) {
        isActive = active;
    }

    @Schema(description = "List of sub-roles within the main role")
    public Set<SubRoleMedia> getSubRoles() {
        return subRoles;
    }

    public void setSubRoles(final Set<SubRoleMedia> subRoles) {
        this.subRoles = subRoles;
    }

    /**
     * The getClass check means a RoleMedia never equals an instance of a subclass, which keeps
     * equals symmetric.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        RoleMedia roleMedia = (RoleMedia) o;
        return isActive == roleMedia.isActive && Objects.equals(name, roleMedia.name)
            && Objects.equals(description, roleMedia.description)
            && Objects.equals(displayName, roleMedia.displayName) && Objects.equals(subRoles,
            roleMedia.subRoles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, description, displayName, isActive, subRoles);
    }

    public RoleMedia withRoleName(final String roleName) {
        this.name = roleName;
        return this;
    }

    public RoleMedia withDescription(final String description) {
        this.description = description;
        return this;
    }

    public RoleMedia withDisplayName(final String displayName) {
        this.displayName = displayName;
        return this;
    }

    public RoleMedia withSubRoles(final Set<SubRoleMedia> subRoles) {
        this.subRoles = subRoles;
        return this;
    }

    /**
     * Labels the name field as roleName, matching withRoleName. The sub-role set prints through
     * the set's own toString.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RoleMedia{");
        sb.append("roleName='").append(name).append('\'');
        sb.append(", description='").append(description).append('\'');
        sb.append(", displayName='").append(displayName).append('\'');
        sb.append(", isActive=").append(isActive);
        sb.append(", subRoles=").append(subRoles);
        sb.append('}');
        return sb.toString();
    }
}
