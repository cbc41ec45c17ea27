/*
 * Describes the SCIM 2 list response whose resources are users. Unlike the group list, it is also
 * annotated so that Jackson ignores unknown JSON properties.
 */
package com.vmware.vidm.usergroup.scim2.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.usergroup.scim2.BaseListMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * SCIM2 User list response object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(name = "UserListMedia",
        description = "SCIM 2 User list response")
public interface UserListMedia extends BaseListMedia<UserMedia> {

    @Schema(description = "A list of returned users")
    @Override
    List<UserMedia> getResources();

}
