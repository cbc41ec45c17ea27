/*
 * Listing wrapper for sync client configuration items; list handling comes entirely from the
 * generic base class, and this class only supplies the media type string.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Represents a List of SyncClientConfigurationMedia")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncClientConfigurationListMedia extends AbstractListingMedia<SyncClientConfigurationMedia> {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.syncclientconfigurations.list+json";
}
