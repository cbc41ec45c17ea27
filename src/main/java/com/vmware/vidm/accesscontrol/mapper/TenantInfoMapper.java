/*
 * Declares conversions between tenant information media and the TenantInfo model, either one item
 * at a time or a whole list of models into media.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.TenantInformationMedia;
import com.vmware.vidm.accesscontrol.model.TenantInfo;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper
public interface TenantInfoMapper {

    TenantInfo fromTenantInformationMedia(TenantInformationMedia media);

    TenantInformationMedia fromTenantInfo(TenantInfo tenantInfo);

    List<TenantInformationMedia> fromTenantInfo(List<TenantInfo> tenantInfoList);

}
