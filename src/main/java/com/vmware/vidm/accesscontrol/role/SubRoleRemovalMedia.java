/*
 * Describes which sub-roles to remove: one sub-role type plus a set of sub-role names, both
 * checked by Bean Validation when the object is validated. The with methods call the setters and
 * return the same instance, so a caller can build one in a single chained expression. Equality and
 * hashing use only type and names.
 */
package com.vmware.vidm.accesscontrol.role;

import com.vmware.vidm.accesscontrol.annotation.ToLowerCase;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.Objects;
import java.util.Set;

@Schema(name = "SubRoleRemovalMedia",
        description = "Represents a sub-role structure used specifically for removal operations")
public class SubRoleRemovalMedia extends AbstractMediaType {
    /**
     * Null, empty or whitespace-only values fail NotBlank; the pattern's star alone would accept
     * an empty string, so NotBlank is what makes the field mandatory. A 21-character value fails
     * the size check.
     */
    @NotBlank(message = "sub.role.required.type")
    @Size(max = 20, message = "sub.role.invalid.type.length")
    @Pattern(regexp = "^[a-zA-Z-_]*$", message = "sub.role.invalid.type")
    @ToLowerCase
    private String type;

    /**
     * NotEmpty rejects a null or empty set; each element is then checked on its own, so a set
     * holding "ab" fails the 3-character minimum even if the other names are valid.
     */
    @NotEmpty(message = "sub.role.required.names")
    private Set<@Valid @NotBlank(message = "sub.role.required.name")
    @Size(min = 3, max = 64, message = "sub.role.invalid.name.length")
    @Pattern(regexp = "^[a-zA-Z0-9-_.@ ]*$", message = "sub.role.invalid.name") String> names;

    @Schema(description = "The type of the sub-role", example = "nsx")
    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    @Schema(description = "The names of the sub-roles", example = "[\"admin\", \"moderator\"]")
    public Set<String> getNames() {
        return names;
    }

    public void setNames(final Set<String> names) {
        this.names = names;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SubRoleRemovalMedia that = (SubRoleRemovalMedia) o;
        return Objects.equals(type, that.type) && Objects.equals(names, that.names);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, names);
    }

    public SubRoleRemovalMedia withType(final String type) {
        setType(type);
        return this;
    }

    public SubRoleRemovalMedia withNames(final Set<String> names) {
        setNames(names);
        return this;
    }
}
