/*
 * Describes one member of a group: its identifier, an optional display name and a required URI
 * reference to the member's own resource.
 */
package com.vmware.vidm.usergroup.scim2.group;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;

/**
 * SCIM2 Group members object.
 */
@Schema(name = "GroupMemberMedia",
        description = "A member of a Group resource")
public interface GroupMemberMedia {

    @Schema(description = "The unique identifier of the group member",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "42dc6b2c-4517-4e88-b1a7-79a1a1f88b5b")
    String getValue();

    @Schema(description = "A human readable name, primarily used for display purposes",
            example = "Example User")
    String getDisplay();

    /**
     * The schema name replaces the getter-derived name, so the OpenAPI document shows this
     * property as "$ref" rather than "ref".
     */
    @Schema(
            name = "$ref",
            description = "The URI of the member resource",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "https://example.com/v2/User/42dc6b2c-4517-4e88-b1a7-79a1a1f88b5b")
    URI getRef();

}
