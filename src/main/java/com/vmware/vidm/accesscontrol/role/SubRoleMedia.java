/*
 * Describes one sub-role as a type and a non-empty set of name entries, nested inside role bodies
 * whose @Valid element rules cascade into it. The type must be non-blank, at most 20 characters
 * and match SUB_ROLE_TYPE_PATTERN. The name set must be non-empty, with every entry non-null and
 * valid. equals and hashCode cover type, names and the parent, which lets sets of sub-roles drop
 * duplicates.
 */
package com.vmware.vidm.accesscontrol.role;

import com.fasterxml.jackson.annotation.JsonInclude;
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

@Schema(name = "SubRoleMedia", description = "Represents a sub-role within a main role")
@JsonInclude(JsonInclude.Include.NON_NULL)
@Valid
public class SubRoleMedia extends AbstractMediaType {
    /**
     * The * permits an empty match, so only NotBlank rejects emptiness. Digits fall outside the
     * allowed ranges, so "nsx1" fails while "nsx" passes.
     */
    public static final String SUB_ROLE_TYPE_PATTERN = "^[a-zA-Z-_]*$";

    @NotBlank(message = "sub.role.required.type")
    @Size(max = 20, message = "sub.role.invalid.type.length")
    @Pattern(regexp = SUB_ROLE_TYPE_PATTERN, message = "sub.role.invalid.type")
    @ToLowerCase
    private String type;

    /**
     * Because names is a set, two entries with the same display name and name collapse into one,
     * so a body that lists them twice keeps a single entry.
     */
    @NotEmpty(message = "sub.role.required.names")
    private Set<@Valid @NotNull(message = "sub.role.required.names") SubRoleNameInfo> names;

    @Schema(description = "The type of the sub-role", example = "nsx")
    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    @Schema(description = "The names of the sub-roles")
    public Set<SubRoleNameInfo> getNames() {
        return names;
    }

    public void setNames(final Set<SubRoleNameInfo> subRoleNameInfos) {
        this.names = subRoleNameInfos;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        SubRoleMedia that = (SubRoleMedia) o;
        return Objects.equals(type, that.type) && Objects.equals(names, that.names);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), type, names);
    }

    public SubRoleMedia withType(final String type) {
        this.type = type;
        return this;
    }

    public SubRoleMedia withNames(final Set<SubRoleNameInfo> names) {
        this.names = names;
        return this;
    }
}
