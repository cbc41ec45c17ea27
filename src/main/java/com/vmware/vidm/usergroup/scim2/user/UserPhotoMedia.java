/*
 * Describes one photo of a user: a URI, an optional display label, a type that tells a full photo
 * from a thumbnail, and a primary flag.
 */
package com.vmware.vidm.usergroup.scim2.user;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;

/**
 * SCIM2 User photo object.
 */
@Schema(name = "UserPhoto",
        description = "The photo of the user")
public interface UserPhotoMedia {

    /**
     * Unlike the value getters of the other contact types, this one returns a java.net.URI,
     * because the value is a link to the image.
     */
    @Schema(description = "The URI of a photo of the user",
            example = "https://photos.example.com/profilephoto/72930000000Ccne/F")
    URI getValue();

    @Schema(description = "A human readable name, primarily used for display purposes",
            example = "Example photo")
    String getDisplay();

    @Schema(description = "A label indicating the attribute's function",
            allowableValues = {"photo", "thumbnail"},
            example = "photo")
    String getType();

    @Schema(description = "A Boolean value indicating the 'primary' or preferred attribute value for this attribute. "
            + "The primary attribute value 'true' MUST appear no more than once.",
            example = "true")
    Boolean getPrimary();

}
