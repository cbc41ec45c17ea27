/*
 * A listing of ProvisioningStateMedia entries with its own vendor media type. The list structure
 * comes from AbstractListingMedia, and unknown JSON properties are ignored on read.
 */
package com.vmware.vidm.usergroup.provisioning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Represents a List of ProvisioningStates")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProvisioningStateListMedia extends AbstractListingMedia<ProvisioningStateMedia> {
    /**
     * Vendor JSON media type string that names this list format.
     */
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.provisioning.state.list+json";
}
