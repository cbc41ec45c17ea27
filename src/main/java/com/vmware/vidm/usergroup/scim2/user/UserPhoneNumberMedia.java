/*
 * Describes one phone number of a user as a free-form string value, a type label and a primary
 * flag.
 */
package com.vmware.vidm.usergroup.scim2.user;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * SCIM2 User phone number object.
 */
@Schema(name = "UserPhoneNumberMedia",
        description = "The phone number of the user")
public interface UserPhoneNumberMedia {

    @Schema(description = "The phone number of the user",
            example = "555-555-5555")
    String getValue();

    /**
     * allowableValues only shapes the documented schema; the type is a plain String, so nothing
     * here rejects values outside work, home, mobile, fax, pager or other.
     */
    @Schema(description = "A label indicating the attribute's function",
            allowableValues = {"work", "home", "mobile", "fax", "pager", "other"},
            example = "work")
    String getType();

    @Schema(description = "A Boolean value indicating the 'primary' or preferred attribute value for this attribute. "
            + "The primary attribute value 'true' MUST appear no more than once.",
            example = "true")
    Boolean getPrimary();

}
