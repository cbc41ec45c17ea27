/*
 * Converts the LDAP sync schedule between its result and media forms in both directions, copying
 * syncSchedule by name and ignoring any target property without a source.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.LdapDirectorySyncScheduleMedia;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncScheduleResult;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.ReportingPolicy;

@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface LdapDirectorySyncScheduleMapper {

    @Mapping(target = "syncSchedule", source = "syncSchedule")
    LdapDirectorySyncScheduleMedia toLdapDirectorySyncScheduleMedia(
            LdapDirectorySyncScheduleResult ldapDirectorySyncScheduleResult);

    /**
     * Mirrors the mapping above, using the same property name on both sides.
     */
    @Mapping(target = "syncSchedule", source = "syncSchedule")
    LdapDirectorySyncScheduleResult toLdapDirectorySyncScheduleResult(
            LdapDirectorySyncScheduleMedia ldapDirectorySyncScheduleMedia);

}
