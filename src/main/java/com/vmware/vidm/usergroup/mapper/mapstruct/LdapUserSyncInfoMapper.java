/*
 * Declares two-way conversion between the broker LdapUsersInfoMedia and the model
 * LdapUserSyncInfoResult. Each side carries only the identityUserInfo map. Target properties with
 * no source are ignored without warning.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.connector.user.LdapUsersInfoMedia;
import com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserSyncInfoResult;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.ReportingPolicy;

@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface LdapUserSyncInfoMapper {
    @Mapping(target = "identityUserInfo", source = "ldapUsersInfoMedia.identityUserInfo")
    LdapUserSyncInfoResult toLdapUserSyncInfoResult(LdapUsersInfoMedia ldapUsersInfoMedia);

    @Mapping(target = "identityUserInfo", source = "ldapUserInfoResult.identityUserInfo")
    LdapUsersInfoMedia toLdapUserSyncInfoMedia(LdapUserSyncInfoResult ldapUserInfoResult);
}
