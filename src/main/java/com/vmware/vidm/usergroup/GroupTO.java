/*
 * Transfer object for a user group with an optional UUID and a required name; JitUserInfoMedia
 * carries a list of these. The no-argument constructor and setters let Jackson build it from JSON.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.validations.FriendlyNameConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.util.UUID;

@Schema(name = "Group", description = "Represents a User Group")
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupTO {
    private UUID id;
    private String name;

    public GroupTO() {
        // Required for JSON deserialization
    }

    /**
     * Leaves id null; only the two-argument form sets it.
     */
    public GroupTO(String name) {
        this.name = name;
    }

    public GroupTO(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Schema(description = "Uniquely identifies the group", accessMode = Schema.AccessMode.READ_ONLY)
    public UUID getId() {
        return id;
    }

    /**
     * The name must be non-blank and pass the friendly-name check up to 256 characters, and each
     * rule reports its own message key.
     */
    @Schema(description = "Group name")
    @NotBlank(message = "group.name.required")
    @FriendlyNameConstraint(max = 256, message = "group.invalid.name")
    public String getName() {
        return name;
    }

    public void setId(UUID id) {
        this.id = id;
    }
    public void setName(String name) {
        this.name = name;
    }
}
