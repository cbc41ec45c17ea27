/*
 * Holds a page of IdentityProviderMedia entries, with paging handled by AbstractPaginatedMedia;
 * its media type appends "identityprovider.list+json" to the federation prefix.
 */
package com.vmware.vidm.federation;

import com.vmware.vidm.common.media.AbstractPaginatedMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Represents a List of IdentityProviders")
public class IdentityProviderListMedia extends AbstractPaginatedMedia<IdentityProviderMedia> {
    public static final String MEDIA_TYPE = Constants.FEDERATION_SERVICE_MEDIA_TYPE_BASE_NAME
            + "identityprovider.list+json";
}
