/*
 * Spring Data repository for per-user role assignments, always scoped by tenant. Lookups are
 * derived queries or JPQL; the expiry filters treat a null expiry as never expiring. It also has a
 * bulk delete for a set of users and two counters over the assignment tables.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.UserRoleAssignmentDb;
import com.vmware.vidm.accesscontrol.model.RoleAssignment;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface UserRoleAssignmentRepository extends RoleAssignmentRepository<UserRoleAssignmentDb> {

    Page<UserRoleAssignmentDb> findAll(final Pageable pageable);

    /**
     * Returns every assignment of the user in the tenant, expired ones included.
     */
    List<RoleAssignment> findByUserIdAndTenantId(final UUID userId, final String tenantId);

    /**
     * The comparison is strict: with a time of 10:00, an assignment expiring at exactly 10:00 is
     * left out, while one with no expiry is kept.
     */
    @Query("select assignments from UserRoleAssignmentDb assignments"
        + " where assignments.tenantId = :tenantId"
        + " and assignments.userId = :userId"
        + " and (assignments.expiresAt is NULL or assignments.expiresAt > :localDateTime)")
    List<RoleAssignment> findNotExpiredAssignmentsForUser(
            final UUID userId, final String tenantId, final LocalDateTime localDateTime);

    /**
     * Same expiry rule as the single-user query, applied to all listed users of the tenant in one
     * query.
     */
    @Query("select assignments from UserRoleAssignmentDb assignments"
        + " where assignments.tenantId = :tenantId"
        + " and assignments.userId in :userIds"
        + " and (assignments.expiresAt is NULL or assignments.expiresAt > :localDateTime)")
    List<RoleAssignment> findNotExpiredAssignmentsForUsers(
            final String tenantId, final LocalDateTime localDateTime, final List<UUID> userIds);

    /**
     * All four fields must match exactly, and expired assignments are included.
     */
    List<RoleAssignment> findAllByTenantIdAndUserIdAndAcctAndRoleId(
             final String tenantId, final UUID userId, final String acct, final Long roleId);

    List<RoleAssignment> findAllByTenantIdAndRoleId(String tenantId, Long roleId);

    /**
     * Bulk JPQL delete: it skips entity lifecycle callbacks and cascades, and clearAutomatically
     * empties the persistence context afterwards so stale assignments are not served from it.
     */
    @Modifying(clearAutomatically = true)
    @Transactional
    @Query("delete from UserRoleAssignmentDb assignments"
        + " where assignments.tenantId = :tenantId"
        + " and assignments.userId in :userIds")
    void deleteAllByTenantIdAndUserIdIn(@Param("tenantId") String tenantId,
            @Param("userIds") List<UUID> userIds);

    /**
     * Counts rows of the inner join, so an assignment linked to three resource groups adds three
     * and one with none adds nothing.
     */
    @Query(value = "select count(*) from \"ACS_User_Role\" a" +
            " join \"ACS_User_Role_Assignment_Resource_Group\" b" +
            " on a.id = b.\"assignmentId\"", nativeQuery = true)
    long countUserRolesWithResources();

    /**
     * Counts assignments with any expiry set, whether it has passed or not.
     */
    long countByExpiresAtIsNotNull();
}
