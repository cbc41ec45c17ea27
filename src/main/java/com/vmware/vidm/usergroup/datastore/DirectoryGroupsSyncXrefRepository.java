/*
 * Repository for the cross-reference rows that tie a directory's synced groups to their external
 * ids, DNs and sync runs. The interface-level @Transactional gives each call its own transaction,
 * including the bulk delete.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.DirectoryGroupsSyncXrefDb;
import com.vmware.vidm.usergroup.model.broker.connector.DirectoryGroupsSyncXref;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
public interface DirectoryGroupsSyncXrefRepository extends JpaRepository<DirectoryGroupsSyncXrefDb, Integer> {
    /**
     * Removes every xref row for the directory in one bulk JPQL statement, without loading the
     * entities.
     */
    @Modifying
    @Query("DELETE FROM DirectoryGroupsSyncXrefDb dgsxref WHERE dgsxref.directoryId = :directoryId")
    void deleteByDirectoryId(@Param("directoryId") UUID directoryId);

    /**
     * Filters the given external ids down to those already recorded for this directory. For
     * example, passing ["a","b"] when only "a" has rows returns ["a"], and distinct collapses
     * repeats.
     */
    @Query("select distinct dgsxb.groupExternalId from DirectoryGroupsSyncXrefDb dgsxb "
            + "where dgsxb.directoryId = :directoryId and dgsxb.groupExternalId in (:groupsExternalIdentifiers)")
    List<String> getDistinctExternalIdentifiersByDirectoryIdAndGroupExternalIdIn(
            @Param("directoryId") UUID directoryId,
            @Param("groupsExternalIdentifiers") List<String> groupsExternalIdentifiers);

    /**
     * Derived query that returns every row matching both the directory and that sync run.
     */
    List<DirectoryGroupsSyncXref> findAllByDirectoryIdAndSyncId(UUID directoryId, UUID syncId);

    /**
     * Returns the subset of the given group DNs stored for this directory under exactly this base
     * DN.
     */
    @Query("SELECT dgsx.groupDn FROM DirectoryGroupsSyncXrefDb dgsx "
            + "WHERE dgsx.directoryId = :directoryId AND dgsx.baseDn = :baseDn AND dgsx.groupDn IN (:groupsDn)")
    List<String> getGroupsDnByDirectoryIdAndBaseDnAndGroupsDn(
            @Param("directoryId") UUID directoryId,
            @Param("baseDn") String baseDn,
            @Param("groupsDn") List<String> groupsDn);

}
