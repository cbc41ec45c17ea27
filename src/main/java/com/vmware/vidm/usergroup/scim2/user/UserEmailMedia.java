/*
 * Describes one e-mail address of a user as its value, an optional display label and a primary
 * flag.
 */
package com.vmware.vidm.usergroup.scim2.user;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * SCIM2 User email object.
 */
@Schema(name = "UserEmailMedia",
        description = "Represents an e-mail resource of the user")
public interface UserEmailMedia {

    @Schema(description = "The full e-mail address value",
            example = "someone@my.host.com")
    String getValue();

    @Schema(description = "A human readable name, primarily used for display purposes",
            example = "my work email")
    String getDisplay();

    /**
     * The boxed Boolean lets the flag be null when not supplied; the single-primary rule is stated
     * only in the schema text.
     */
    @Schema(description = "A Boolean value indicating the 'primary' or preferred attribute value for this attribute. "
            + "The primary attribute value 'true' MUST appear no more than once.",
            example = "true")
    Boolean getPrimary();

}
