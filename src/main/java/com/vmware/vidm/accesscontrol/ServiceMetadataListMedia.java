/*
 * Wraps a collection of ServiceMetadataMedia entries in the generic AbstractListingMedia and adds
 * only its own media type string.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "ServiceMetadataList", description = "The list of ServiceMetadata")
public class ServiceMetadataListMedia extends AbstractListingMedia<ServiceMetadataMedia> {
   public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.accesscontrol.service.metadata.list+json";
}
