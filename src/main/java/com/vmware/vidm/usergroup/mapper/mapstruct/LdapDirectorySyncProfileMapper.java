/*
 * Converts LDAP directory sync profiles between the broker media form and the connector result
 * form, in both directions. The schedule and identity info are named explicitly, and MapStruct
 * copies the other same-named properties.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.connector.LdapDirectorySyncProfileMedia;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfileResult;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;

/**
 * directory sync profile mapper
 */
@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface LdapDirectorySyncProfileMapper {

    /**
     * Source paths are prefixed with the parameter name. A target property with no source is
     * ignored, so it stays at its default.
     */
    @Mappings({
            @Mapping(target = "syncSchedule", source = "ldapDirectorySyncProfileMedia.syncSchedule"),
            @Mapping(target = "identityInfo", source = "ldapDirectorySyncProfileMedia.identityInfo")
    })
    LdapDirectorySyncProfileResult toLdapDirectorySyncProfileResult(
            LdapDirectorySyncProfileMedia ldapDirectorySyncProfileMedia);

    /**
     * Inverse of the mapping above, so a change to one should be mirrored in the other to keep
     * round trips consistent.
     */
    @Mappings({
            @Mapping(target = "syncSchedule", source = "ldapDirectorySyncProfileResult.syncSchedule"),
            @Mapping(target = "identityInfo", source = "ldapDirectorySyncProfileResult.identityInfo")
    })
    LdapDirectorySyncProfileMedia toLdapDirectorySyncProfileMedia(
            LdapDirectorySyncProfileResult ldapDirectorySyncProfileResult);
}
