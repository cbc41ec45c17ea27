/*
 * Documents a SCIM 2 patch request as the shared resource fields plus a required list of
 * operations, exposed under the capitalized "Operations" key.
 */
package com.vmware.vidm.usergroup.scim2;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Represents a SCIM 2 Patch Request
 */
@Schema(name = "PatchRequestMedia", description = "Class representing a SCIM 2 patch request")
public interface PatchRequestMedia extends BaseScimMedia {

    @Schema(name = "Operations", description = "Operations for SCIM 2 patch request",
            requiredMode = Schema.RequiredMode.REQUIRED)
    List<PatchOperationMedia> getOperations();

}
