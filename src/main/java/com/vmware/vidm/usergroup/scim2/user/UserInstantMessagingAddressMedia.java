/*
 * Describes, through Swagger annotations only, how a user's instant messaging address appears in
 * the OpenAPI docs: a value, a type label and a primary flag, each a getter for an implementing
 * class to supply.
 */
package com.vmware.vidm.usergroup.scim2.user;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * SCIM2 User instant messaging address object.
 */
@Schema(name = "UserInstantMessagingAddressMedia",
        description = "The instant messaging address of the user")
public interface UserInstantMessagingAddressMedia {

    @Schema(description = "The instant messaging address of the user",
            example = "someone@example.com")
    String getValue();

    /**
     * The listed types are documented only; any String is accepted at runtime.
     */
    @Schema(description = "A label indicating the attribute's function",
            allowableValues = {"aim", "gtalk", "icq", "xmpp", "msn", "skype", "qq", "yahoo"},
            example = "skype")
    String getType();

    /**
     * Boxed, so an implementation can return null when the flag is absent, which is distinct from
     * false.
     */
    @Schema(description = "A Boolean value indicating the 'primary' or preferred attribute value for this attribute. "
            + "The primary attribute value 'true' MUST appear no more than once.",
            example = "true")
    Boolean getPrimary();

}
