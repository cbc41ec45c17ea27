/*
 * Listing of tenant domain entries; everything but the media type string comes from the generic
 * base.
 */
package com.vmware.vidm.usergroup;

import com.vmware.vidm.common.media.AbstractListingMedia;

public class TenantDomainsListMedia extends AbstractListingMedia<TenantDomainsMedia> {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.tenantdomains.list+json";

}
