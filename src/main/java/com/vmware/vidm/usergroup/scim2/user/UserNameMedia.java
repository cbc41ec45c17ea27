/*
 * Describes the structured parts of a user's name: family, given and middle names. Each one is an
 * optional string.
 */
package com.vmware.vidm.usergroup.scim2.user;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * SCIM2 User name object.
 */
@Schema(name = "UserNameMedia",
        description = "The name of the user")
public interface UserNameMedia {

    @Schema(description = "The family name of the user, or Last Name in most Western languages",
            example = "MyFamilyName")
    String getFamilyName();

    @Schema(description = "The given name of the user, or First Name in most Western languages",
            example = "MyGivenName")
    String getGivenName();

    /**
     * A single string, even when the person has more than one middle name.
     */
    @Schema(description = "The middle name(s) of the user",
            example = "MyMiddleName")
    String getMiddleName();

}
