/*
 * Spring Data JPA repository for LDAP sync execution records, scoped by tenant and directory
 * config UUID through a join to LdapDirectoryConfigDb. The summary queries share QUERY_BASE, which
 * projects each execution into LdapSyncExecutionWithCountsDb with per-operation user and group
 * counts, and each caller appends its own WHERE clause. Other queries page through the user and
 * group detail rows of one execution. A running sync refreshes lastUpdated through
 * updateAliveTime, and updateInterruptedStatus later fails any INPROGRESS execution whose
 * timestamp has gone stale.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionGroupDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionUserDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionWithCountsDb;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionType;

import jakarta.transaction.Transactional;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Repository for LDAP sync executions.
 */
@Repository
public interface LdapSyncExecutionRepository extends JpaRepository<LdapSyncExecutionDb, Integer> {

    /**
     * Status string that updateInterruptedStatus and finalizeSync write, spelled there as a
     * literal inside the JPQL.
     */
    String FAILED_STATUS = "FAILED";

    /**
     * Status string those two updates match on, also written as a literal in their JPQL.
     */
    String INPROGRESS_STATUS = "INPROGRESS";

    /**
     * JPQL constructor expression whose argument order must match an LdapSyncExecutionWithCountsDb
     * constructor, so a new column means changing both. Six correlated subqueries count the
     * execution's user rows and then its group rows with operation ADD, UPDATE or REMOVE; COUNT
     * gives 0, not null, when none exist. The string ends in a space and has no WHERE, so callers
     * append one filtering on d.tenantId and d.uuid.
     */
    String QUERY_BASE
                    = "SELECT new com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionWithCountsDb"
                    + "(s.internalId, s.syncExecutionUuid, s.directoryConfigId, "
                    + "s.status, s.syncStartTime, s.syncEndTime, "
                    + "s.syncResultMessageKey, s.keyArgs, s.success, s.numAlerts, "
                    + "(SELECT COUNT(t) FROM LdapSyncExecutionUserDb t "
                    + "WHERE t.syncExecutionId = s.internalId "
                    + "AND t.operation = com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionOperation.ADD), "
                    + "(SELECT COUNT(t) FROM LdapSyncExecutionUserDb t "
                    + "WHERE t.syncExecutionId = s.internalId "
                    + "AND t.operation = com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionOperation.UPDATE), "
                    + "(SELECT COUNT(t) FROM LdapSyncExecutionUserDb t "
                    + "WHERE t.syncExecutionId = s.internalId "
                    + "AND t.operation = com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionOperation.REMOVE), "
                    + "(SELECT COUNT(t) FROM LdapSyncExecutionGroupDb t "
                    + "WHERE t.syncExecutionId = s.internalId "
                    + "AND t.operation = com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionOperation.ADD), "
                    + "(SELECT COUNT(t) FROM LdapSyncExecutionGroupDb t "
                    + "WHERE t.syncExecutionId = s.internalId "
                    + "AND t.operation = com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionOperation.UPDATE), "
                    + "(SELECT COUNT(t) FROM LdapSyncExecutionGroupDb t "
                    + "WHERE t.syncExecutionId = s.internalId "
                    + "AND t.operation = com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionOperation.REMOVE), "
                    + "s.syncExecutionMethod) FROM LdapSyncExecutionDb s "
                    + "LEFT JOIN LdapDirectoryConfigDb d ON s.directoryConfigId = d.id ";

    /**
     * Count query for getAll paging; it repeats the same join so the appended WHERE filters
     * exactly as on the content query and the page total agrees with the rows.
     */
    String QUERY_BASE_COUNT = "SELECT COUNT(DISTINCT s.id) FROM LdapSyncExecutionDb s "
                    + "LEFT JOIN LdapDirectoryConfigDb d ON s.directoryConfigId = d.id ";

    /**
     * Newest execution by start time, with the larger internalId winning a tie; empty when the
     * directory has no executions or belongs to another tenant.
     */
    @Query(QUERY_BASE
                    + "WHERE d.tenantId = :tenantId AND d.uuid = :dirConfigId ORDER BY s.syncStartTime DESC, s.internalId DESC LIMIT 1")
    Optional<LdapSyncExecutionWithCountsDb> getLast(@Param("tenantId") String tenantId,
                                                    @Param("dirConfigId") UUID directoryConfigUuid);

    /**
     * One execution by UUID, returned only if it belongs to the given directory and tenant, so a
     * UUID under another tenant yields empty.
     */
    @Query(QUERY_BASE + "WHERE d.tenantId = :tenantId AND d.uuid = :dirConfigId AND s.syncExecutionUuid = :syncExecutionUuid")
    Optional<LdapSyncExecutionWithCountsDb> get(
                    @Param("tenantId") String tenantId,
                    @Param("dirConfigId") UUID directoryConfigUuid, @Param("syncExecutionUuid") UUID syncExecUuid);

    /**
     * Page of executions, newest first; Spring Data runs the countQuery to fill the page total.
     */
    @Query(value = QUERY_BASE + "WHERE d.tenantId = :tenantId AND d.uuid = :dirConfigId "
                    + "ORDER BY s.syncStartTime DESC, s.id DESC",
                    countQuery = QUERY_BASE_COUNT + "WHERE d.tenantId = :tenantId AND d.uuid = :dirConfigId")
    Page<LdapSyncExecutionWithCountsDb> getAll(@Param("tenantId") String tenantId,
                                               @Param("dirConfigId") UUID directoryConfigUuid,
                                               Pageable pageRequest);

    /**
     * User detail rows of one execution ordered by internalId, which keeps page boundaries stable;
     * the Pageable gives offset and limit, and the List return computes no total.
     */
    @Query("SELECT u FROM LdapSyncExecutionUserDb u JOIN LdapSyncExecutionDb s ON s.internalId = u.syncExecutionId "
                    + "JOIN LdapDirectoryConfigDb d ON d.id = s.directoryConfigId "
                    + "WHERE d.tenantId = :tenantId AND d.uuid = :dirConfigId AND s.syncExecutionUuid = :syncExecutionUuid "
                    + "ORDER BY u.internalId ASC")
    List<LdapSyncExecutionUserDb> getUsers(@Param("tenantId") String tenantId,
                                           @Param("dirConfigId") UUID directoryConfigUuid,
                                           @Param("syncExecutionUuid") UUID syncExecUuid,
                                           Pageable pageRequest);

    /**
     * Same as getUsers, for group detail rows.
     */
    @Query("SELECT g FROM LdapSyncExecutionGroupDb g JOIN LdapSyncExecutionDb s ON s.internalId = g.syncExecutionId "
                    + "JOIN LdapDirectoryConfigDb d ON d.id = s.directoryConfigId "
                    + "WHERE d.tenantId = :tenantId AND d.uuid = :dirConfigId AND s.syncExecutionUuid = :syncExecutionUuid "
                    + "ORDER BY g.internalId ASC")
    List<LdapSyncExecutionGroupDb>
    getGroups(@Param("tenantId") String tenantId,
              @Param("dirConfigId") UUID directoryConfigUuid,
              @Param("syncExecutionUuid") UUID syncExecUuid,
              Pageable pageRequest);

    /**
     * Marks executions still INPROGRESS with lastUpdated before the cutoff as FAILED and
     * unsuccessful, returning how many rows changed. With a cutoff ten minutes ago, a row last
     * touched by updateAliveTime fifteen minutes ago is failed and one touched five minutes ago is
     * left alone. Rows with a null lastUpdated never match.
     */
    @Transactional
    @Modifying
    @Query("UPDATE LdapSyncExecutionDb e SET e.success = false, e.status = 'FAILED' "
                    + "WHERE e.status = 'INPROGRESS' "
                    + "AND e.lastUpdated < :lastUpdatedTimeBefore")
    int updateInterruptedStatus(@Param("lastUpdatedTimeBefore") LocalDateTime stalledTime);

    /**
     * Derived from the method name. It matches on directory config and status, and Spring Data
     * throws if more than one row matches.
     */
    Optional<LdapSyncExecutionDb> findLdapSyncExecutionByDirectoryConfigIdAndStatus(Integer directoryConfigId,
                                                                                   LdapSyncExecutionType ldapSyncExecutionType);

    /**
     * Fails one execution only while it is still INPROGRESS; one already COMPLETED or FAILED keeps
     * its status and the method returns 0.
     */
    @Transactional
    @Modifying
    @Query("UPDATE LdapSyncExecutionDb e SET e.success = false, e.status = 'FAILED' "
                    + "WHERE e.status = 'INPROGRESS' "
                    + "AND e.internalId = :internalId")
    int finalizeSync(@Param("internalId") Integer iternalId);

    /**
     * Heartbeat setting lastUpdated for one execution; returning nothing, it gives no sign when
     * internalId matches no row.
     */
    @Transactional
    @Modifying
    @Query("UPDATE LdapSyncExecutionDb e SET e.lastUpdated = :updatedTime "
                    + "WHERE e.internalId = :internalId")
    void updateAliveTime(@Param("internalId") Integer iternalId, @Param("updatedTime") LocalDateTime updatedTime);

    /**
     * The correlated subquery takes the highest internalId among COMPLETED executions of the same
     * directory, so last here means most recently inserted rather than latest start, and success
     * is not checked.
     */
    @Query(QUERY_BASE
                    + "WHERE d.tenantId = :tenantId AND d.uuid = :dirConfigId "
                    + "AND s.internalId = (SELECT MAX(se.internalId) FROM LdapSyncExecutionDb se WHERE se.status=com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionType.COMPLETED "
                    + "AND se.directoryConfigId = s.directoryConfigId)")
    Optional<LdapSyncExecutionWithCountsDb> getLastCompletedSyncExecution(@Param("tenantId") String tenantId,
                                                                          @Param("dirConfigId") UUID directoryConfigUuid);

    /**
     * Takes the fullSyncFrequency most recent successful COMPLETED executions of the directory by
     * end time and returns 1 if any used a method other than BATCH_DIFF, else 0. With frequency 3
     * and methods BATCH_DIFF, BATCH_DIFF and another, the count is 1 and so is the result; three
     * BATCH_DIFF runs or no history give 0. The parameter is the internal directory config id, not
     * its UUID.
     */
    @Query("SELECT "
                    + "  CASE "
                    + "    WHEN COUNT(se) > 0 THEN 1"
                    + "    ELSE 0 "
                    + " END "
                    + "FROM LdapSyncExecutionDb se "
                    + "WHERE se IN ( "
                    + " SELECT seInner "
                    + " FROM LdapSyncExecutionDb seInner "
                    + " WHERE seInner.status = com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionType.COMPLETED "
                    + "   AND seInner.success = true "
                    + "   AND seInner.directoryConfigId = :dirConfigId "
                    + " ORDER BY seInner.syncEndTime DESC "
                    + " LIMIT :fullSyncFrequency"
                    + ") "
                    + "AND se.syncExecutionMethod != com.vmware.vidm.usergroup.model.broker.connector.SyncExecutionMethod.BATCH_DIFF")
    int shouldRunDiffSyncForDirConfigId(@Param("dirConfigId") Integer directoryConfigIds,
                                                              @Param("fullSyncFrequency") int fullSyncFrequency);
}
