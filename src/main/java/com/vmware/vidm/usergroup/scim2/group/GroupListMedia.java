/*
 * Describes the SCIM 2 list response whose resources are groups. It narrows the inherited generic
 * resource list to GroupMedia and documents that list for the OpenAPI schema.
 */
package com.vmware.vidm.usergroup.scim2.group;

import com.vmware.vidm.usergroup.scim2.BaseListMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * SCIM2 Group list response object.
 */
@Schema(name = "GroupListMedia",
        description = "SCIM 2 Group list response")
public interface GroupListMedia extends BaseListMedia<GroupMedia> {

    @Schema(description = "A list of returned groups")
    @Override
    List<GroupMedia> getResources();

}
