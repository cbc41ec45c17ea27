/*
 * Declares a MapStruct mapper that converts target-system connection details (client id, secret,
 * URI) between media and database entity in both directions; INSTANCE gives a shared instance.
 */
package com.vmware.vidm.migration.mapper;

import com.vmware.vidm.migration.MigrationSystemDetailsMedia;
import com.vmware.vidm.migration.datastore.entity.MigrationSystemDetailsDb;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface MigrationSystemDetailsMapper {

    MigrationSystemDetailsMapper INSTANCE = Mappers.getMapper(MigrationSystemDetailsMapper.class);

    MigrationSystemDetailsDb toMigrationSystemDetails(MigrationSystemDetailsMedia migrationSystemDetailsMedia);

    MigrationSystemDetailsMedia toMigrationSystemDetailsMedia(MigrationSystemDetailsDb migrationSystemDetails);

}
