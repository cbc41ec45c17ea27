/*
 * Pairs a sub-role's display name with its name. Each must be non-blank and at most 2000
 * characters. Jackson maps displayName to display_name. equals and hashCode use only these two
 * fields, so instances act as set keys inside SubRoleMedia.
 */
package com.vmware.vidm.accesscontrol.role;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.Objects;

@Schema(name = "SubRoleNameInfo", description = "Encapsulates key attributes and identifying information for a sub-role.")
@JsonInclude(JsonInclude.Include.NON_NULL)
@Valid
public class SubRoleNameInfo {

    /**
     * Package-private rather than private, so classes in this package can read and write these
     * fields without the setters.
     */
    @JsonProperty("display_name")
    @NotBlank(message = "sub.role.required.display.name")
    @Size(max = 2000, message = "sub.role.invalid.display.name.length")
    String displayName;

    @NotBlank(message = "sub.role.required.name")
    @Size(max = 2000, message = "sub.role.invalid.name.length")
    String name;

    @Schema(description = "The display name of the sub-role", example = "Moderator")
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    @Schema(description = "The name of the sub-role", example = "moderator")
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * No parent state is compared. Changing either field after insertion into a hash set changes
     * the hash and can hide the entry from lookups.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SubRoleNameInfo that = (SubRoleNameInfo) o;
        return Objects.equals(displayName, that.displayName) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, name);
    }

    /**
     * Goes through the setter, unlike the with-methods of the other classes, so an override of
     * setDisplayName would take effect here too.
     */
    public SubRoleNameInfo withDisplayName(final String displayName) {
        this.setDisplayName(displayName);
        return this;
    }

    public SubRoleNameInfo withName(final String name) {
        this.setName(name);
        return this;
    }
}
