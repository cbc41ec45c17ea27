/*
 * Repository for directory user-sync cross-reference rows. Its one query removes every row of a
 * directory in a single bulk statement, inside the transaction declared on the interface.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.DirectoryUsersSyncXrefDb;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface DirectoryUsersSyncXrefRepository extends JpaRepository<DirectoryUsersSyncXrefDb, Integer> {

    @Modifying
    @Query(value = "DELETE FROM DirectoryUsersSyncXrefDb dusxref WHERE dusxref.directoryId = :directoryId")
    void deleteByDirectoryId(@Param("directoryId") UUID directoryId);
}
