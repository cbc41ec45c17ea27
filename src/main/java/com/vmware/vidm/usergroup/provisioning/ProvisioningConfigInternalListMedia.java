/*
 * A paged list of internal provisioning configs, identified by its own MEDIA_TYPE. The paging
 * fields come from AbstractPaginatedMedia.
 */
package com.vmware.vidm.usergroup.provisioning;

import com.vmware.vidm.common.media.AbstractPaginatedMedia;

public class ProvisioningConfigInternalListMedia extends AbstractPaginatedMedia<ProvisioningConfigInternalMedia> {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.internal.provisioning.config.list+json";

}
