/*
 * Declares the media type for a paginated list of tenant item metadata; paging and the list itself
 * come from the generic base class.
 */
package com.vmware.vidm.config;

import com.vmware.vidm.common.media.AbstractPaginatedMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Media Type for list of TenantItemMetadata")
public class TenantItemMetadataListMedia extends AbstractPaginatedMedia<TenantItemMetadataMedia> {
    /**
     * Paginated list of TenantItemMetadataMedia, e.g.
     * "application/vnd.vmware.vidm.cds.tenant.item.metadata.list+json".
     */
    public static final String MEDIA_TYPE = Constants.MICROSERVICE_MEDIA_TYPE_BASE_NAME
            + ".tenant.item.metadata.list+json";
}
