/*
 * Declares the SFTP details mapper between media and database entity, where creating the entity
 * can optionally leave out the path.
 */
package com.vmware.vidm.migration.mapper;

import com.vmware.vidm.migration.SftpDetailsMedia;
import com.vmware.vidm.migration.datastore.entity.SftpDetailsDb;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface SftpDetailsMapper {

    SftpDetailsMapper INSTANCE = Mappers.getMapper(SftpDetailsMapper.class);

    /**
     * One-argument callers keep the path; pass false to the two-argument form to drop it.
     */
    default SftpDetailsDb toSftpDetails(SftpDetailsMedia sftpDetailsMedia) {
        return toSftpDetails(sftpDetailsMedia, true);
    }

    SftpDetailsDb toSftpDetails(SftpDetailsMedia sftpDetailsMedia, boolean includePath);

    SftpDetailsMedia toSftpDetailsMedia(SftpDetailsDb sftpDetails);

}
