/*
 * Holds one user of a migrated directory: an id, a user name, an external id and a map of
 * attribute values keyed by attribute name. The getter constraints require an id and a non-blank
 * user name, and they cap the external id at 512 characters. Each attribute key is checked against
 * the friendly-name rule, while values are left unchecked. The chained with-methods build an
 * instance step by step.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.validations.FriendlyNameConstraint;
import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;
import com.vmware.vidm.common.validations.UserIdentifierConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VcsJitUser {
    private UUID id;
    private String userName;
    private String externalId;
    /**
     * The map starts empty, so getAttributes returns null only if withAttributes is passed null.
     * The class has no setAttributes; withAttributes is the only method that replaces the map.
     */
    private Map<String, String> attributes = new HashMap<>();

    @Schema(title = "id of user if known")
    @NotNull(message = "directory.migration.user.uuid.required")
    public UUID getId() {
        return id;
    }

    @Schema(title = "user name")
    @NotBlank(message = "user.username.required")
    @UserIdentifierConstraint(max = 150, message = "user.username.invalid")
    public String getUserName() {
        return userName;
    }

    @Schema(title = "external id")
    @SafeSingleLineTextConstraint(max = 512, message = "resource.error.externalid.invalid")
    public String getExternalId() {
        return externalId;
    }

    @Schema(title = "attributes of user")
    public Map<@FriendlyNameConstraint(max = 128, message = "attribute.alias.name.invalid") String, String>
    getAttributes() {
        return attributes;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public VcsJitUser withId(final UUID id) {
        this.id = id;
        return this;
    }

    public VcsJitUser withUserName(final String userName) {
        this.userName = userName;
        return this;
    }

    public VcsJitUser withExternalId(final String externalId) {
        this.externalId = externalId;
        return this;
    }

    /**
     * Replaces the map, including the initial empty one, with the caller's map as given, without
     * copying it.
     */
    public VcsJitUser withAttributes(final Map<String, String> attributes) {
        this.attributes = attributes;
        return this;
    }

}
