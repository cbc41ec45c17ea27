/*
 * Wraps GlobalItemMetadataMedia entries in the inherited paginated list type, naming its content
 * type by appending a suffix to the shared prefix.
 */
package com.vmware.vidm.config;

import com.vmware.vidm.common.media.AbstractPaginatedMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Media Type for list of Global Item Metadata")
public class GlobalItemMetadataListMedia extends AbstractPaginatedMedia<GlobalItemMetadataMedia> {
    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME
            + ".global.item.metadata.list+json";
}
