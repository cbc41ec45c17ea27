/*
 * Copies client id, client secret and URI field for field between target-system media and its
 * database entity, in either direction. Both methods return null for null input and otherwise
 * build a fresh object, reading the source only through getters.
 */
package com.vmware.vidm.migration.mapper;

import com.vmware.vidm.migration.MigrationSystemDetailsMedia;
import com.vmware.vidm.migration.datastore.entity.MigrationSystemDetailsDb;

public class MigrationSystemDetailsMapperImpl implements MigrationSystemDetailsMapper {

    @Override
    public MigrationSystemDetailsDb toMigrationSystemDetails(MigrationSystemDetailsMedia migrationSystemDetailsMedia) {
        // A null input maps to null rather than to an empty entity, so the payload mapper can pass
        // an absent target system straight through.
        if ( migrationSystemDetailsMedia == null ) {
            return null;
        }

        MigrationSystemDetailsDb migrationSystemDetailsDb = new MigrationSystemDetailsDb();

        migrationSystemDetailsDb.setClientId( migrationSystemDetailsMedia.getClientId() );
        migrationSystemDetailsDb.setClientSecret( migrationSystemDetailsMedia.getClientSecret() );
        migrationSystemDetailsDb.setUri( migrationSystemDetailsMedia.getUri() );

        return migrationSystemDetailsDb;
    }

    @Override
    public MigrationSystemDetailsMedia toMigrationSystemDetailsMedia(MigrationSystemDetailsDb migrationSystemDetailsDb) {
        if ( migrationSystemDetailsDb == null ) {
            return null;
        }

        MigrationSystemDetailsMedia migrationSystemDetailsMedia = new MigrationSystemDetailsMedia();

        // Values are copied as they are, nulls included, so the secret comes back into the media
        // unchanged.
        migrationSystemDetailsMedia.setClientId( migrationSystemDetailsDb.getClientId() );
        migrationSystemDetailsMedia.setClientSecret( migrationSystemDetailsDb.getClientSecret() );
        migrationSystemDetailsMedia.setUri( migrationSystemDetailsDb.getUri() );

        return migrationSystemDetailsMedia;
    }
}
