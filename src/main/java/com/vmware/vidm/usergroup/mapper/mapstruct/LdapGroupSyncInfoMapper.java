/*
 * Declares the mapping between the broker LdapGroupSyncInfoMedia and the model LdapGroupSyncInfo.
 * Going to the model, it adds the tenant id and directory config id that the caller supplies.
 * Going back to media, it copies only the nested-groups flag and the identity-group info. Unmapped
 * target properties are ignored.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.connector.group.LdapGroupSyncInfoMedia;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapGroupSyncInfo;

import java.util.UUID;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;

@Mapper( unmappedTargetPolicy = ReportingPolicy.IGNORE )
public interface LdapGroupSyncInfoMapper {
    /**
     * Each source is named by its parameter because three parameters feed one target.
     */
    @Mappings({
            @Mapping( target = "includeNestedGroupsAndMembers", source = "ldapGroupSyncInfoMedia.includeNestedGroupsAndMembers" ),
            @Mapping( target = "identityGroupInfo", source = "ldapGroupSyncInfoMedia.identityGroupInfo" ),
            @Mapping( target = "tenantId", source = "tenantId" ),
            @Mapping( target = "directoryConfigId", source = "directoryConfigId" )
    })
    LdapGroupSyncInfo toLdapGroupSyncInfo( LdapGroupSyncInfoMedia ldapGroupSyncInfoMedia, String tenantId, UUID directoryConfigId );

    /**
     * Tenant and directory ids have no media target here, so they are left out of the returned
     * media.
     */
    @Mappings({
            @Mapping( target = "includeNestedGroupsAndMembers", source = "ldapGroupSyncInfo.includeNestedGroupsAndMembers" ),
            @Mapping( target = "identityGroupInfo", source = "ldapGroupSyncInfo.identityGroupInfo" )
    })
    LdapGroupSyncInfoMedia toLdapGroupSyncInfoMedia( LdapGroupSyncInfo ldapGroupSyncInfo );
}
