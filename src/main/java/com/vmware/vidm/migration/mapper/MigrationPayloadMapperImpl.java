/*
 * Converts migration requests between media and stored payload form by copying the target system
 * and SFTP details, and returns null for a null input. The forward direction hands the nested
 * objects to the sibling system and SFTP mappers, so their rules apply there. The reverse
 * direction instead uses the local protected helpers, which copy every field directly. Beyond the
 * two mapper references the instance holds no state.
 */
package com.vmware.vidm.migration.mapper;

import com.vmware.vidm.migration.MigrationRequestMedia;
import com.vmware.vidm.migration.MigrationSystemDetailsMedia;
import com.vmware.vidm.migration.SftpDetailsMedia;
import com.vmware.vidm.migration.datastore.entity.MigrationPayloadDb;
import com.vmware.vidm.migration.datastore.model.MigrationSystemDetails;
import com.vmware.vidm.migration.datastore.model.SftpDetails;

import org.mapstruct.factory.Mappers;

public class MigrationPayloadMapperImpl implements MigrationPayloadMapper {

    /**
     * Mappers.getMapper loads the class named after the interface with an Impl suffix, so these
     * fields hold MigrationSystemDetailsMapperImpl and SftpDetailsMapperImpl.
     */
    private final MigrationSystemDetailsMapper migrationSystemDetailsMapper = Mappers.getMapper( MigrationSystemDetailsMapper.class );
    private final SftpDetailsMapper sftpDetailsMapper = Mappers.getMapper( SftpDetailsMapper.class );

    @Override
    public MigrationPayloadDb toMigrationPayload(MigrationRequestMedia migrationRequest) {
        if ( migrationRequest == null ) {
            return null;
        }

        MigrationPayloadDb migrationPayloadDb = new MigrationPayloadDb();

        migrationPayloadDb.setTargetSystem( migrationSystemDetailsMapper.toMigrationSystemDetails( migrationRequest.getTargetSystem() ) );
        // This goes through the one-argument SftpDetailsMapper method, which passes includePath
        // true, so the path is stored and a null port is skipped rather than copied.
        migrationPayloadDb.setSftpDetails( sftpDetailsMapper.toSftpDetails( migrationRequest.getSftpDetails() ) );

        return migrationPayloadDb;
    }

    @Override
    public MigrationRequestMedia toMigrationRequestMedia(MigrationPayloadDb migrationPayload) {
        if ( migrationPayload == null ) {
            return null;
        }

        MigrationRequestMedia migrationRequestMedia = new MigrationRequestMedia();

        migrationRequestMedia.setTargetSystem( migrationSystemDetailsToMigrationSystemDetailsMedia( migrationPayload.getTargetSystem() ) );
        // Unlike the forward direction, this helper copies the port even when it is null and skips
        // no field.
        migrationRequestMedia.setSftpDetails( sftpDetailsToSftpDetailsMedia( migrationPayload.getSftpDetails() ) );

        return migrationRequestMedia;
    }

    /**
     * A null target system stays null, so a payload without one converts to media without one;
     * otherwise client id, secret and URI are copied one-to-one.
     */
    protected MigrationSystemDetailsMedia migrationSystemDetailsToMigrationSystemDetailsMedia(MigrationSystemDetails migrationSystemDetails) {
        if ( migrationSystemDetails == null ) {
            return null;
        }

        MigrationSystemDetailsMedia migrationSystemDetailsMedia = new MigrationSystemDetailsMedia();

        migrationSystemDetailsMedia.setClientId( migrationSystemDetails.getClientId() );
        migrationSystemDetailsMedia.setClientSecret( migrationSystemDetails.getClientSecret() );
        migrationSystemDetailsMedia.setUri( migrationSystemDetails.getUri() );

        return migrationSystemDetailsMedia;
    }

    protected SftpDetailsMedia sftpDetailsToSftpDetailsMedia(SftpDetails sftpDetails) {
        if ( sftpDetails == null ) {
            return null;
        }

        SftpDetailsMedia sftpDetailsMedia = new SftpDetailsMedia();

        sftpDetailsMedia.setHost( sftpDetails.getHost() );
        sftpDetailsMedia.setPort( sftpDetails.getPort());
        sftpDetailsMedia.setUsername( sftpDetails.getUsername() );
        sftpDetailsMedia.setPassword( sftpDetails.getPassword() );
        sftpDetailsMedia.setPath( sftpDetails.getPath() );
        sftpDetailsMedia.setFingerprint( sftpDetails.getFingerprint() );

        return sftpDetailsMedia;
    }

}
