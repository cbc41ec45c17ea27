/*
 * Describes, from the user's side, a group the user belongs to: the group identifier, a URI to the
 * group resource and a display name.
 */
package com.vmware.vidm.usergroup.scim2.user;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;

/**
 * SCIM2 User group membership object.
 */
@Schema(name = "UserGroupMedia",
        description = "Group membership for the user.")
public interface UserGroupMedia {

    /**
     * All three properties are marked READ_ONLY in the schema, so the generated API description
     * shows membership as server output, not client input.
     */
    @Schema(description = "The identifier of the User's group.",
            example = "e9e30dba-f08f-4109-8486-d5c6a331660a",
            accessMode = Schema.AccessMode.READ_ONLY)
    String getValue();

    /**
     * Documented under the name "$ref" instead of the getter-derived "ref".
     */
    @Schema(
            name = "$ref",
            description = "The URI of the corresponding Group resource to which the user belongs",
            example = "https://example.com/v2/Groups/e9e30dba-f08f-4109-8486-d5c6a331660a",
            accessMode = Schema.AccessMode.READ_ONLY)
    URI getRef();

    @Schema(description = "A human readable name, primarily used for display purposes.",
            example = "Example Group",
            accessMode = Schema.AccessMode.READ_ONLY)
    String getDisplay();

}
