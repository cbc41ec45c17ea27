/*
 * Converts SFTP connection details between media and database entity. Toward the entity, a null
 * port or a false includePath leaves that entity field as the new object sets it; toward the
 * media, all six fields are copied unconditionally, so the two directions are not exact inverses.
 */
package com.vmware.vidm.migration.mapper;

import com.vmware.vidm.migration.SftpDetailsMedia;
import com.vmware.vidm.migration.datastore.entity.SftpDetailsDb;

/**
 * Null media or a null entity returns null. Apart from the port rule and the includePath flag below,
 * every field is copied as-is, nulls included.
 */
public class SftpDetailsMapperImpl implements SftpDetailsMapper {

    @Override
    public SftpDetailsDb toSftpDetails(SftpDetailsMedia sftpDetailsMedia, boolean includePath) {
        if ( sftpDetailsMedia == null ) {
            return null;
        }

        SftpDetailsDb sftpDetailsDb = new SftpDetailsDb();

        if ( sftpDetailsMedia != null ) {
            sftpDetailsDb.setHost( sftpDetailsMedia.getHost() );
            sftpDetailsDb.setUsername( sftpDetailsMedia.getUsername() );
            sftpDetailsDb.setPassword( sftpDetailsMedia.getPassword() );
            // Skipping null keeps whatever port a new SftpDetailsDb starts with instead of
            // overwriting it with null; for example, media port 22 is copied and a null media port
            // is not.
            if (sftpDetailsMedia.getPort() != null) {
                sftpDetailsDb.setPort( sftpDetailsMedia.getPort() );
            }
            // With includePath false the entity path stays unset; the one-argument interface
            // method always passes true.
            if (includePath) {
                sftpDetailsDb.setPath( sftpDetailsMedia.getPath() );
            }
            sftpDetailsDb.setFingerprint( sftpDetailsMedia.getFingerprint() );
        }

        return sftpDetailsDb;
    }

    @Override
    public SftpDetailsMedia toSftpDetailsMedia(SftpDetailsDb sftpDetails) {
        if ( sftpDetails == null ) {
            return null;
        }

        SftpDetailsMedia sftpDetailsMedia = new SftpDetailsMedia();

        sftpDetailsMedia.setHost( sftpDetails.getHost() );
        sftpDetailsMedia.setPort( sftpDetails.getPort() );
        sftpDetailsMedia.setUsername( sftpDetails.getUsername() );
        sftpDetailsMedia.setPassword( sftpDetails.getPassword() );
        sftpDetailsMedia.setPath( sftpDetails.getPath() );
        sftpDetailsMedia.setFingerprint( sftpDetails.getFingerprint() );

        return sftpDetailsMedia;
    }

}
