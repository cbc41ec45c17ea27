/*
 * Implements the field mapping for tenant life-cycle media: null stays null, and only the tenant
 * id and the deletion-in-progress flag are copied, leaving selfUri and links for the caller to
 * set.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.TenantLifeCycleMedia;
import com.vmware.vidm.usergroup.model.TenantInfo;

import org.springframework.stereotype.Component;

@Component
public class TenantMapperImpl extends TenantMapper {

    @Override
    public TenantLifeCycleMedia toTenantMedia(TenantInfo tenantTO) {
        if ( tenantTO == null )
            return null;

        TenantLifeCycleMedia tenantLifeCycleMedia = new TenantLifeCycleMedia();
        tenantLifeCycleMedia.setTenantId(tenantTO.getTenantId());
        tenantLifeCycleMedia.setDeletionInProgress(tenantTO.getDeletionInProgress());

        return tenantLifeCycleMedia;
    }
}
