/*
 * Declares how LDAP group lookups are mapped. A model LdapGroupQuery is built from a broker
 * LdapGroupQueryMedia plus a directory config id, group name, threshold limit and tenant id that
 * the caller passes in, and an LdapGroupsResult is turned into LdapGroupsMedia. Target properties
 * with no mapping are ignored rather than reported.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.connector.group.LdapGroupQueryMedia;
import com.vmware.vidm.usergroup.broker.connector.group.LdapGroupsMedia;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapGroupQuery;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapGroupsResult;

import java.util.UUID;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;

@Mapper( unmappedTargetPolicy = ReportingPolicy.IGNORE )
public interface LdapGroupMapper {
    /**
     * Only searchDns is read from the media object; the other four targets come straight from the
     * method parameters of the same name.
     */
    @Mappings({
            @Mapping(
                    target = "searchDns", source = "ldapGroupQueryMedia.searchDns"
            ),
            @Mapping( target = "dirConfigId", source = "dirConfigId" ),
            @Mapping( target = "groupName", source = "groupName" ),
            @Mapping( target = "thresholdLimit", source = "thresholdLimit" ),
            @Mapping( target = "tenantId", source = "tenantId" )
    })
    LdapGroupQuery toLdapGroupQuery( LdapGroupQueryMedia ldapGroupQueryMedia, UUID dirConfigId, String groupName, Integer thresholdLimit, String tenantId );

    /**
     * The identity-group map is converted entry by entry into broker group types.
     */
    @Mapping( target = "identityGroups", source = "ldapGroupsResult.identityGroups" )
    LdapGroupsMedia toLdapGroupsMedia( LdapGroupsResult ldapGroupsResult );
}
