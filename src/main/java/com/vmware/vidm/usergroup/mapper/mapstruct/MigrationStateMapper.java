/*
 * Declares the two-way mapping between stored migration state and its media object: status is
 * exposed as migrationState and lastModifiedDate as transitionTimestamp. Targets are built through
 * EntityFactory, and unmapped target properties are ignored.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.migration.MigrationStateMedia;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.migration.state.MigrationState;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;

@Mapper(uses = { EntityFactory.class }, unmappedTargetPolicy = ReportingPolicy.IGNORE)
public abstract class MigrationStateMapper {

    // =========================================================================
    // PUBLIC MAPPERS (MEDIA, From TO)
    // =========================================================================
    @Mappings({
        @Mapping(target="migrationState", source="status"),
        @Mapping(target="transitionTimestamp", source="lastModifiedDate")
    })
    public abstract MigrationStateMedia toMigrationStateMedia(MigrationState migrationState);

    // Only the renamed status needs a rule here, since same-named properties such as
    // targetSystemName map by name. No rule brings transitionTimestamp back, so the timestamp is
    // never copied in this direction.
    @Mapping(target="status", source="migrationState")
    public abstract MigrationState toMigrationState(MigrationStateMedia migrationStateMedia);
    
}
