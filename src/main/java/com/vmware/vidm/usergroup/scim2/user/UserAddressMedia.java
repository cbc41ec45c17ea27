/*
 * Describes one postal address of a user. It offers a single formatted string alongside separate
 * street, locality, region, postal code and country parts, plus a type label and a primary flag.
 */
package com.vmware.vidm.usergroup.scim2.user;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * SCIM2 User address object.
 */
@Schema(name = "UserAddressMedia",
        description = "The full address of the user")
public interface UserAddressMedia {

    @Schema(description = "The full mailing address, formatted for display or use with a mailing label",
            example = "456 Hollywood Blvd\nHollywood, CA 91608 USA")
    String getFormatted();

    @Schema(description = "The full street address component, which may include house number, street name, P.O. box, "
            + "and multi-line extended street address information",
            example = "456 Hollywood Blvd")
    String getStreetAddress();

    @Schema(description = "The city or locality component",
            example = "Hollywood")
    String getLocality();

    @Schema(description = "The state or region component",
            example = "CA")
    String getRegion();

    @Schema(description = "The zip code or postal code component",
            example = "91608")
    String getPostalCode();

    /**
     * The format rule exists only in the documentation text; the getter returns a plain String and
     * no check of the code format happens here.
     */
    @Schema(description = "The country name component."
            + "When specified, the value MUST be in ISO 3166-1 \"alpha-2\" code format [ISO3166]; "
            + "e.g., the United States and Sweden are \"US\" and \"SE\", respectively.",
            example = "USA")
    String getCountry();

    /**
     * allowableValues lists work, home and other only for the generated schema; nothing in this
     * interface rejects a different string.
     */
    @Schema(description = "A label indicating the attribute's function; e.g., 'work' or 'home'",
            allowableValues = {"work", "home", "other"},
            example = "home")
    String getType();

    /**
     * A boxed Boolean, so an unset flag can be null instead of false; the rule that true appears
     * at most once applies across the user's address list and is not enforced here.
     */
    @Schema(description = "A Boolean value indicating the 'primary' or preferred attribute value for this attribute. "
            + "The primary attribute value 'true' MUST appear no more than once.",
            example = "true")
    Boolean getPrimary();

}
