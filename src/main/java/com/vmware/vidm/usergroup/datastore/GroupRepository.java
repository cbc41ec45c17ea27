/*
 * Reads and bulk-modifies GroupDb rows through Spring Data JPA, and most queries are scoped by
 * tenantId and usually by directoryInternalId. Paged reads order by id so successive pages stay
 * stable. The @Modifying methods run as single JPQL or native UPDATE/DELETE statements that bypass
 * the persistence context, so entities already loaded keep their old field values unless the
 * context is cleared. Provisioning status moves through conditional updates that only touch rows
 * currently in an expected status, which lets callers step groups from one status to the next
 * without rereading them.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.GroupDb;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;
import com.vmware.vidm.usergroup.model.business.GroupType;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Entities are keyed by a Long primary key. The JpaSpecificationExecutor parent lets callers build
 * ad-hoc Specification filters beyond the fixed queries declared here.
 */
@Repository
public interface GroupRepository extends JpaRepository<GroupDb, Long>, JpaSpecificationExecutor<GroupDb> {

    /**
     * Runs the same query as findByTenantIdAndDirectoryInternalId but loads through the named
     * entity graph GroupDb.withoutRoles, so the fetch plan defined on the entity decides which
     * associations are fetched. Ordering by id keeps page boundaries deterministic when a caller
     * walks pages 0, 1, 2 and so on.
     */
    @EntityGraph("GroupDb.withoutRoles")
    @Query(value = "SELECT g FROM GroupDb g WHERE g.tenantId=:tenantId " +
            "AND g.directoryInternalId=:directoryInternalId ORDER BY g.id ASC")
    Page<GroupDb> findByTenantIdAndDirectoryInternalIdWithoutRoles(@Param("tenantId") String tenantId,
                                                                    @Param("directoryInternalId") Integer directoryInternalId,
                                                                    Pageable pageable);

    @Modifying
    @Query("UPDATE GroupDb u SET u.domain = :newDomain WHERE u.tenantId = :tenantId AND u.domain = :domain")
    void updateDomain(@Param("tenantId") String tenantId, @Param("domain") String domain, @Param("newDomain")
            String newDomain);

    /**
     * Unlike the WithoutRoles variant, this loads with the entity's default fetch plan. The id
     * ordering again keeps paging stable.
     */
    @Query(value = "SELECT g FROM GroupDb g WHERE g.tenantId=:tenantId " +
            "AND g.directoryInternalId=:directoryInternalId ORDER BY g.id ASC")
    Page<GroupDb> findByTenantIdAndDirectoryInternalId(@Param("tenantId") String tenantId,
                                                        @Param("directoryInternalId") Integer
                                                                directoryInternalId, Pageable
                                                                pageable);



    /*
     * Retrieves a list of groups of the given tenant and directory whose externalId is not contained
     * in an entry in group sync xref and whose provisioningStatus differs from the given one, if any.
     */
    @Query("SELECT g FROM GroupDb g " +
            "LEFT JOIN DirectoryGroupsSyncXrefDb dgsx ON g.externalId = dgsx.groupExternalId AND dgsx.directoryId =" +
                " :directoryId " +
            "WHERE g.tenantId = :tenantId " +
                "AND g.directoryInternalId = :directoryInternalId " +
                "AND dgsx.groupExternalId IS NULL " +
            "AND (CAST(:provisioningStatus AS string) IS NULL OR g.provisioningStatus <> :provisioningStatus)")
    List<GroupDb> findByDirectoryIdAndTenantIdAndNotInGroupSyncXref(
            @Param("directoryInternalId") Integer directoryInternalId,
            @Param("tenantId") String tenantId,
            @Param("directoryId") UUID directoryUuid,
            @Param("provisioningStatus") ProvisioningStatus provisioningStatus,
            Pageable pageable);


    /*
     * Retrieves a list of group domains.
     */
    @Query(value = "SELECT DISTINCT LOWER(u.domain) FROM GroupDb u WHERE u.tenantId=:tenantId AND u" +
            ".directoryInternalId=:directoryInternalId")
    List<String> getDomainsByTenantIdAndDirectoryId(@Param("directoryInternalId") Integer
                                                              directoryInternalId, @Param
                                                              ("tenantId") String tenantId);

    /**
     * Sets one provisioning status on every group of the directory except the one whose name
     * equals groupName. With a null groupName, "name <> NULL" is unknown in SQL, so no row is
     * updated.
     */
    @Modifying
    @Transactional
    @Query("UPDATE GroupDb g SET g.provisioningStatus = :provisioningStatus" +
            " WHERE g.tenantId = :tenantId AND g.directoryInternalId = :directoryInternalId" +
            " AND g.name <> :groupName")
    public void updateProvisioningStatuses(@Param("tenantId") String tenantId,
            @Param("directoryInternalId") Integer directoryInternalId,
            @Param("provisioningStatus") ProvisioningStatus provisioningStatus,
            @Param("groupName") String groupName);

    /**
     * Moves every group of the tenant whose domain equals the given one into the given directory
     * and sets its provisioning status in the same statement, whatever directory the group was in
     * before.
     */
    @Modifying
    @Transactional
    @Query("UPDATE GroupDb g SET g.directoryInternalId = :directoryInternalId," +
            " g.provisioningStatus = :provisioningStatus" +
            " WHERE g.tenantId = :tenantId AND g.domain = :domain")
    public void updateDirectoryInternalIdAndProvisioningStatuses(@Param("tenantId") String tenantId,
            @Param("domain") String domain,
            @Param("directoryInternalId") Integer directoryInternalId,
            @Param("provisioningStatus") ProvisioningStatus provisioningStatus);

    /**
     * Sets the active flag for the listed internal ids, but only inside the given tenant, so ids
     * that belong to another tenant are left unchanged.
     */
    @Modifying
    @Transactional
    @Query("UPDATE GroupDb g SET g.active = :status WHERE g.tenantId = :tenantId AND g.internalId IN :groupIds")
    void updateStatusForAllGroupsWithIdsIn(@Param("tenantId") String tenantId, @Param("groupIds") List<Long> groupIds,
                                           @Param("status") Boolean status);

    /**
     * Has the same shape as the active-flag update but sets the group type instead. Rows are
     * filtered only by tenantId and internalId, with no directory condition.
     */
    @Modifying
    @Transactional
    @Query("UPDATE GroupDb g SET g.type = :groupType WHERE g.tenantId = :tenantId" +
            " AND g.internalId IN (:groupIds)")
    void updateTypeForAllGroupsWithTenantAndInternalDirectoryId(@Param("tenantId") String tenantId,
                                                                @Param("groupIds") List<Long> groupIds,
                                                                @Param("groupType") GroupType groupType);

    @Transactional
    @Modifying
    @Query(value = "UPDATE \"UGS_Group\" g " +
            "SET \"externalId\" = mapping.externalId, " +
            "\"provisioningStatus\" = :newProvisioningStatus "+
            "FROM (SELECT g.groupName, e.externalId " +
            "FROM unnest(cast(:groupNames as text[])) WITH ORDINALITY g(groupName, pos) "+
            "JOIN unnest(cast(:externalIds as text[])) WITH ORDINALITY e(externalId, pos) " +
            "ON g.pos = e.pos) as mapping " +
            "WHERE (g.\"name\" = mapping.groupName OR g.\"name\" = mapping.groupName || '@'|| g.\"domain\") AND " +
            "g.\"tenantId\" = :tenantId AND " +
            "g.\"directoryId\" =:directoryInternalId " +
            "AND g.\"provisioningStatus\" = :initialProvisioningStatus " +
            "AND g.\"domain\" IN (:domains) " +
            "AND NOT EXISTS (" +
            "SELECT 1 FROM \"UGS_Group\" existing WHERE existing.\"externalId\" = mapping.externalId " +
            "AND existing.\"tenantId\" = :tenantId AND existing.\"directoryId\" = :directoryInternalId)", nativeQuery = true)
    void bulkUpdateGroupsWithExternalIdAndProvisioningStatus(@Param("tenantId") String tenantId,
                                                             @Param("domains") List<String> domains,
                                                             @Param("groupNames") String[] groupNames,
                                                             @Param("externalIds") String[] externalIds,
                                                             @Param("newProvisioningStatus") String newProvisioningStatus,
                                                             @Param("initialProvisioningStatus") String initialProvisioningStatus,
                                                             @Param("directoryInternalId") Integer directoryInternalId);

    /**
     * Performs a conditional status transition: only groups of the directory still in
     * initialProvisioningStatus with a listed externalId move to newProvisioningStatus, so rows
     * already moved elsewhere stay untouched.
     */
    @Modifying
    @Transactional
    @Query("UPDATE GroupDb g SET g.provisioningStatus = :newProvisioningStatus" +
    " WHERE g.tenantId = :tenantId AND g.directoryInternalId = :directoryInternalId" +
    " AND g.provisioningStatus = :initialProvisioningStatus" +
    " AND g.externalId IN (:externalIds)")
public void updateGroupsWithProvisioningStatus(@Param("tenantId") String tenantId,
@Param("directoryInternalId") Integer directoryInternalId,
@Param("newProvisioningStatus") ProvisioningStatus newProvisioningStatus,
@Param("externalIds") List<String> externalIds,
@Param("initialProvisioningStatus") ProvisioningStatus initialProvisioningStatus);
    /*
     * Deletes all GroupDb models from Db for given group ids
     */
    @Modifying(clearAutomatically = true)
    @Transactional
    @Query("delete from GroupDb group where group.internalId in :internalIds")
    void deleteByInternalIdIn(@Param("internalIds") List<Long> internalIds);

    /**
     * This is a derived query. Returning a List with a Pageable applies offset and limit without
     * the extra count query a Page needs.
     */
    List<GroupDb> findAllByTenantIdAndProvisioningStatusAndDirectoryInternalId(@Param("tenantId") String tenantId,
                                                                    @Param("provisioningStatus") ProvisioningStatus provisioningStatus,
                                                                    @Param("directoryInternalId") Integer directoryInternalId,
                                                                           Pageable pageable);
    /*
    Returns count of groups without an acct
     */
    long countAllByAcctIsNull();

    /**
     * Returns a Page, so Spring Data also runs a count query for each page. Like
     * countAllByAcctIsNull, it spans all tenants.
     */
    Page<GroupDb> findByAcctIsNull(Pageable pageable);
}
