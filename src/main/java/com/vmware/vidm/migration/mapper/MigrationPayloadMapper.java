/*
 * Declares the MapStruct mapper that converts a migration request between its media form and the
 * stored payload entity, in both directions, with the two listed mappers available for nested
 * fields.
 */
package com.vmware.vidm.migration.mapper;

import com.vmware.vidm.migration.MigrationRequestMedia;
import com.vmware.vidm.migration.datastore.entity.MigrationPayloadDb;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper(uses = {MigrationSystemDetailsMapper.class, SftpDetailsMapper.class})
public interface MigrationPayloadMapper {
    MigrationPayloadMapper INSTANCE = Mappers.getMapper( MigrationPayloadMapper.class );

    MigrationPayloadDb toMigrationPayload(MigrationRequestMedia migrationRequest);

    MigrationRequestMedia toMigrationRequestMedia(MigrationPayloadDb migrationPayload);
}
