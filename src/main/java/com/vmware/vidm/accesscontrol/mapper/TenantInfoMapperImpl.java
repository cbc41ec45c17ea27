/*
 * Copies tenant id, client id, client secret and domains between media and model; the list method
 * maps each element through the single-item method.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.TenantInformationMedia;
import com.vmware.vidm.accesscontrol.model.TenantInfo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TenantInfoMapperImpl implements TenantInfoMapper {

    @Override
    public TenantInfo fromTenantInformationMedia(TenantInformationMedia media) {
        if ( media == null ) {
            return null;
        }

        TenantInfo tenantInfo = new TenantInfo();

        tenantInfo.setTenantId( media.getTenantId() );
        tenantInfo.setClientId( media.getClientId() );
        tenantInfo.setClientSecret( media.getClientSecret() );
        // Domains are copied into a new ArrayList, so later edits to the source list do not change
        // the result. A null list skips the setter and leaves the target's domains as its
        // constructor set them.
        List<String> list = media.getDomains();
        if ( list != null ) {
            tenantInfo.setDomains( new ArrayList<String>( list ) );
        }

        return tenantInfo;
    }

    @Override
    public TenantInformationMedia fromTenantInfo(TenantInfo tenantInfo) {
        if ( tenantInfo == null ) {
            return null;
        }

        TenantInformationMedia tenantInformationMedia = new TenantInformationMedia();

        tenantInformationMedia.setTenantId( tenantInfo.getTenantId() );
        tenantInformationMedia.setClientId( tenantInfo.getClientId() );
        tenantInformationMedia.setClientSecret( tenantInfo.getClientSecret() );
        List<String> list = tenantInfo.getDomains();
        if ( list != null ) {
            tenantInformationMedia.setDomains( new ArrayList<String>( list ) );
        }

        return tenantInformationMedia;
    }

    @Override
    public List<TenantInformationMedia> fromTenantInfo(List<TenantInfo> tenantInfoList) {
        if ( tenantInfoList == null ) {
            return null;
        }

        // Sized to the input; an empty list gives an empty list, and each null element becomes a
        // null entry because fromTenantInfo returns null for it.
        List<TenantInformationMedia> list = new ArrayList<TenantInformationMedia>( tenantInfoList.size() );
        for ( TenantInfo tenantInfo : tenantInfoList ) {
            list.add( fromTenantInfo( tenantInfo ) );
        }

        return list;
    }
}
