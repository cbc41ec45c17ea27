/*
 * Implements both migration-state conversions by hand-written property copies, with null input
 * giving null output. The model-to-media direction flattens the status enum to its name. The
 * reverse direction obtains the entity from the Spring-injected EntityFactory and parses the name
 * back into a MigrationStatus.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.migration.MigrationStateMedia;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.migration.state.MigrationState;
import com.vmware.vidm.usergroup.model.migration.state.MigrationStatus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MigrationStateMapperImpl extends MigrationStateMapper {

    /**
     * Injected by Spring, and used only to create the MigrationState instance in toMigrationState.
     */
    @Autowired
    private EntityFactory entityFactory;

    @Override
    public MigrationStateMedia toMigrationStateMedia(MigrationState migrationState) {
        if ( migrationState == null ) {
            return null;
        }

        MigrationStateMedia migrationStateMedia = new MigrationStateMedia();

        // A null status leaves migrationState unset instead of failing on name().
        if ( migrationState.getStatus() != null ) {
            migrationStateMedia.setMigrationState( migrationState.getStatus().name() );
        }
        // The timestamp and target system name are copied as is, nulls included.
        migrationStateMedia.setTransitionTimestamp( migrationState.getLastModifiedDate() );
        migrationStateMedia.setTargetSystemName( migrationState.getTargetSystemName() );

        return migrationStateMedia;
    }

    @Override
    public MigrationState toMigrationState(MigrationStateMedia migrationStateMedia) {
        if ( migrationStateMedia == null ) {
            return null;
        }

        // The entity comes from the factory rather than a constructor, so any defaults the factory
        // applies are kept.
        MigrationState migrationState = entityFactory.createMigrationState();

        if ( migrationStateMedia.getMigrationState() != null ) {
            // Enum.valueOf needs the exact constant name and throws IllegalArgumentException for
            // any other string, including a differently cased one.
            migrationState.setStatus( Enum.valueOf( MigrationStatus.class, migrationStateMedia.getMigrationState() ) );
        }
        migrationState.setTargetSystemName( migrationStateMedia.getTargetSystemName() );

        return migrationState;
    }
}
