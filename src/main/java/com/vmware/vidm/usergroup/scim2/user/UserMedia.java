/*
 * Describes a SCIM 2 user resource. It has a required user name, a structured name, display and
 * casual names, a profile URL, a title and an active flag. It also holds lists of e-mails, phone
 * numbers, messaging addresses, photos, postal addresses and groups. Each list element is its own
 * media interface in this package, and BaseScimMedia contributes the shared resource properties.
 */
package com.vmware.vidm.usergroup.scim2.user;

import com.vmware.vidm.usergroup.scim2.BaseScimMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;
import java.util.List;

/**
 * SCIM2 User object.
 */
@Schema(name = "UserMedia",
        description = "Represents a SCIM 2 User resource")
public interface UserMedia extends BaseScimMedia {

    @Schema(description = "The unique identifier of the user",
            example = "my_user_name",
            requiredMode = Schema.RequiredMode.REQUIRED)
    String getUserName();

    /**
     * A nested object with family, given and middle parts, separate from the flat display and
     * casual name strings below.
     */
    @Schema(description = "The full name of the user")
    UserNameMedia getName();

    @Schema(description = "The name of the user, suitable for display to end-users",
            example = "My Display Name")
    String getDisplayName();

    @Schema(description = "The casual way to address the user",
            example = "My Casual Name")
    String getNickName();

    @Schema(description = "A fully qualified URL to a page representing the user's online profile",
            example = "https://example.com/usergroup/scim/v2/Users/da916af2-4c19-4ddb-89bd-363dbb79da29")
    URI getProfileUrl();

    @Schema(description = "The title of the user",
            example = "Example title")
    String getTitle();

    /**
     * A boxed Boolean, so null means the active state was not given rather than false.
     */
    @Schema(description = "A Boolean value indicating the user's administrative status",
            example = "true")
    Boolean getActive();

    @Schema(description = "The list of emails associated with the user")
    List<UserEmailMedia> getEmails();

    @Schema(description = "The phone numbers for the user")
    List<UserPhoneNumberMedia> getPhoneNumbers();

    @Schema(description = "The instant messaging addresses for the user")
    List<UserInstantMessagingAddressMedia> getIms();

    @Schema(description = "The URIs of photos of the user")
    List<UserPhotoMedia> getPhotos();

    @Schema(description = "The physical mailing addresses for this user")
    List<UserAddressMedia> getAddresses();

    /**
     * Marked READ_ONLY, matching the READ_ONLY properties of UserGroupMedia, so clients see group
     * membership only as output.
     */
    @Schema(description = "The list of groups that the user belongs to",
            accessMode = Schema.AccessMode.READ_ONLY)
    List<UserGroupMedia> getGroups();

}
