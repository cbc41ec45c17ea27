/*
 * Declares two conversions. The first builds an LdapUserQuery from request media together with a
 * directory config id, user name, threshold limit and tenant id passed separately. The second
 * turns an LdapUsersResult into LdapUsersInfoMedia. Target properties with no source are ignored
 * rather than reported.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.connector.user.LdapUserQueryMedia;
import com.vmware.vidm.usergroup.broker.connector.user.LdapUsersInfoMedia;
import com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserQuery;
import com.vmware.vidm.usergroup.model.broker.connector.user.LdapUsersResult;

import java.util.UUID;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;

@Mapper(
        unmappedTargetPolicy = ReportingPolicy.IGNORE
)
public interface LdapUserMapper {

    /**
     * Only searchDns is read from the media. The other four values come straight from the method's
     * own parameters.
     */
    @Mappings({
        @Mapping(target = "searchDns", source = "ldapUserQueryMedia.searchDns"),
        @Mapping(target = "dirConfigId", source = "dirConfigId"),
        @Mapping(target = "userName", source = "userName"),
        @Mapping(target = "thresholdLimit", source = "thresholdLimit"),
        @Mapping(target = "tenantId", source = "tenantId")
    })
    LdapUserQuery toLdapUserQuery(
            LdapUserQueryMedia ldapUserQueryMedia,
            UUID dirConfigId,
            String userName,
            Integer thresholdLimit,
            String tenantId
    );

    /**
     * identityUserInfo is named explicitly from the result object.
     */
    @Mapping(target = "identityUserInfo", source = "ldapUsersResult.identityUserInfo")
    LdapUsersInfoMedia toLdapUsersMedia(LdapUsersResult ldapUsersResult);

}
