/*
 * Defines the read view of a SCIM 2 group: a required display name and a list of members, added to
 * what BaseScimMedia supplies.
 */
package com.vmware.vidm.usergroup.scim2.group;

import com.vmware.vidm.usergroup.scim2.BaseScimMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * SCIM2 Group object.
 */
@Schema(name = "GroupMedia",
        description = "Represents a SCIM 2 Group resource")
public interface GroupMedia extends BaseScimMedia {

    @Schema(description = "A human-readable name for the group",
            example = "Example Group",
            requiredMode = Schema.RequiredMode.REQUIRED)
    String getDisplayName();

    /**
     * Each entry refers to a member by identifier and URI. The schema does not mark the list as
     * required.
     */
    @Schema(description = "A list of members of the group")
    List<GroupMemberMedia> getMembers();

}
