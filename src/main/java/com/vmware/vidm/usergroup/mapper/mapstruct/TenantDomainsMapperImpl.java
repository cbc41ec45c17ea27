/*
 * Implements the single tenant-domains conversion: null stays null, the tenant id is copied, and
 * the domain list is copied into a new ArrayList.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.TenantDomainsMedia;
import com.vmware.vidm.usergroup.model.TenantDomains;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TenantDomainsMapperImpl extends TenantDomainsMapper {

    @Override
    public TenantDomainsMedia toTenantDomainsMedia(TenantDomains tenantDomains) {
        if ( tenantDomains == null ) {
            return null;
        }

        TenantDomainsMedia tenantDomainsMedia = new TenantDomainsMedia();

        tenantDomainsMedia.setTenantId( tenantDomains.getTenantId() );
        List<String> list = tenantDomains.getDomains();
        // A fresh list means later edits to the source domains do not change the media; a null
        // list leaves domains unset.
        if ( list != null ) {
            tenantDomainsMedia.setDomains( new ArrayList<String>( list ) );
        }

        return tenantDomainsMedia;
    }
}
