/*
 * Holds the display name, description and active flag that the role replace and update request
 * bodies share. Jackson maps the snake_case JSON keys, and Bean Validation checks the field
 * constraints. None of the fields has a not-null rule here, so a partial body can leave any of
 * them null. Subclasses add stricter rules on overridden getters. Setters and the fluent
 * with-methods write the same fields, and equals and hashCode cover all three fields plus whatever
 * the parent compares.
 */
package com.vmware.vidm.accesscontrol.role;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.Objects;

@Schema(description = "Base fields for custom role operations.")
public class BaseRoleMedia extends AbstractMediaType {

    /**
     * Null passes both checks, because Bean Validation size and pattern rules skip null. A
     * non-null value needs 3 to 64 characters from the pattern's set, so "ab" fails on length.
     */
    @JsonProperty("display_name")
    @Size(min = 3, max = 64, message = "role.invalid.display.name.length")
    @Pattern(regexp = "^[a-zA-Z0-9-_.@ ]*$", message = "role.invalid.display.name")
    private String displayName;

    @Size(max = 255, message = "role.invalid.description.length")
    private String description;

    /**
     * Boxed so that an absent is_active stays null instead of defaulting to false, which lets an
     * update body leave the flag unset.
     */
    @JsonProperty("is_active")
    private Boolean isActive;

    @Schema(description = "The name of the role", example = "admin")
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    @Schema(description = "A description of the role", example = "<role_description>")
    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    @Schema(description = "Indicates if the role is currently active", example = "true", defaultValue = "true")
    @JsonProperty("is_active")
    public Boolean getActive() {
        return isActive;
    }

    public void setActive(final Boolean active) {
        isActive = active;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        BaseRoleMedia that = (BaseRoleMedia) o;
        return Objects.equals(displayName, that.displayName) && Objects.equals(description, that.description)
            && Objects.equals(isActive, that.isActive);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), displayName, description, isActive);
    }

    public BaseRoleMedia withDisplayName(final String displayName) {
        this.displayName = displayName;
        return this;
    }

    public BaseRoleMedia withDescription(final String description) {
        this.description = description;
        return this;
    }

    public BaseRoleMedia withIsActive(final Boolean isActive) {
        this.isActive = isActive;
        return this;
    }
}
