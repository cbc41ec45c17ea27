/*
 * Spring Data JPA repository for user-group membership rows, mixing JPQL lookups, delete methods
 * derived from their names, and native SQL for bulk and external-id-based writes. Each query
 * filters on tenant id. The native statements bypass the entity layer: they take internalId from
 * the membership table's sequence with nextval and set lastModifiedDate with NOW().
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.UserGroupMembershipDb;
import com.vmware.vidm.usergroup.model.GroupMember;

import jakarta.transaction.Transactional;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
public interface GroupMembershipRepository extends JpaRepository<UserGroupMembershipDb, Long> {

    /**
     * Positional parameters follow argument order. The left outer join keeps each listed user of
     * the tenant and directory even when not in group ?3, with a null groupId in the result, so
     * members and non-members come back from one query; users outside that tenant or directory are
     * left out.
     */
    @Query("SELECT new com.vmware.vidm.usergroup.model.GroupMember"
        + "(m.groupId, u.id, u.internalId, u.username, u.displayName)"
        + " FROM UserDb u "
        + "LEFT OUTER JOIN UserGroupMembershipDb m "
        + "ON m.userId = u.internalId AND m.tenantId = u.tenantId AND m.groupId=?3 "
        + "WHERE u.tenantId = ?1 AND u.directoryInternalId = ?2 AND u.id in ?4")
    List<GroupMember> lookupUserInternalIdAndMembershipByUuids(String tenantId,
        Integer directoryId, Long groupId, List<UUID> userUuids);

    /**
     * Returns membership row internal ids, not user ids; the same holds for the other id-returning
     * finders below, despite their names.
     */
    @Query("select u.internalId from UserGroupMembershipDb u where u.tenantId = :tenantId "
        + "and u.groupId = :groupInternalId")
    List<Long> findAllIdsByGroupId(@Param("tenantId") String tenantId,
        @Param("groupInternalId") Long groupInternalId);

    @Query("select u.internalId from UserGroupMembershipDb u where u.tenantId = :tenantId "
        + "and u.groupId IN :groupInternalIds")
    List<Long> findAllIdsByGroupIdIn(@Param("tenantId") String tenantId,
        @Param("groupInternalIds") Collection<Long> groupInternalIds);

    @Query("select u.internalId from UserGroupMembershipDb u "
        + "where u.tenantId = :tenantId "
        + "and u.userId = :userInternalId")
    List<Long> findAllByUserId(@Param("tenantId") String tenantId,
        @Param("userInternalId") Long userInternalId);

    @Query("select u.internalId from UserGroupMembershipDb u where u.tenantId = :tenantId "
        + "and u.userId IN :userInternalIds")
    List<Long> findAllByUserIdIn(@Param("tenantId") String tenantId,
        @Param("userInternalIds") Collection<Long> userInternalIds);

    /**
     * Unlike findAllByUserIdIn, returns whole membership entities for the given users.
     */
    @Query("select u from UserGroupMembershipDb u where u.tenantId = :tenantId "
        + "and u.userId IN :userInternalIds")
    List<UserGroupMembershipDb> findAllMembershipsByUserIdIn(@Param("tenantId") String tenantId,
        @Param("userInternalIds") Collection<Long> userInternalIds);

    @Query("select u.internalId from UserGroupMembershipDb u where u.tenantId = :tenantId "
        + "and u.groupId = :groupInternalId AND u.userId IN :userInternalIds")
    List<Long> findAllByGroupIdAndUserIdIn(@Param("tenantId") String tenantId,
        @Param("groupInternalId") Long groupInternalId,
        @Param("userInternalIds") Collection<Long> userInternalIds);

    /**
     * Derived deletes: Spring Data builds the criteria from the method name, loads the matching
     * entities and removes them one at a time.
     */
    void deleteAllByTenantIdAndGroupId(String tenantId, Long groupInternalId);

    void deleteAllByTenantIdAndGroupIdAndUserIdIn(String tenantId, Long groupInternalId,
        Collection<Long> userInternalIds);

    void deleteAllByTenantIdAndUserId(String tenantId, Long userInternalId);

    void deleteAllByTenantIdAndUserIdIn(String tenantId, Collection<Long> userInternalIds);

    void deleteAllByTenantIdAndGroupIdIn(String tenantId, Collection<Long> groupInternalId);

    /**
     * Adds every user of the tenant, from any directory, to the group in one statement; only
     * lastModifiedDate is written, not createdDate, and there is no ON CONFLICT clause.
     */
    @Transactional
    @Modifying
    @Query(nativeQuery = true, value = "INSERT INTO \"UGS_UserGroupMembership\" (\"internalId\", "
        + "\"userId\", \"groupId\", \"tenantId\", \"lastModifiedDate\")\n"
        + "    SELECT nextval('\"UGS_UserGroupMembership_internalId_seq\"'), s.\"internalId\", "
        + ":groupInternalId, :tenantId, NOW() FROM \"UGS_User\" s WHERE s.\"tenantId\" = :tenantId\n")
    void fullAddAllUsersGroupMemberships(@Param("tenantId") String tenantId,
        @Param("groupInternalId") Long groupInternalId);

    /**
     * The cross join yields one row only when both external ids match in the tenant, so a missing
     * user or group inserts nothing. ON CONFLICT DO NOTHING skips a row that would break a unique
     * constraint, so repeat calls leave existing rows as they are.
     */
    @Transactional
    @Modifying
    @Query(nativeQuery = true,
        value = """
                INSERT INTO "UGS_UserGroupMembership" ("internalId", "userId", "groupId", "tenantId", "lastModifiedDate")
                SELECT
                    nextval('"UGS_UserGroupMembership_internalId_seq"'),
                    u."internalId",
                    g."internalId",
                    :tenantId,
                    NOW()
                FROM
                    "UGS_User" u,
                    "UGS_Group" g
                WHERE
                    u."externalId" = :userExternalId AND
                    g."externalId" = :groupExternalId AND
                    u."tenantId" = :tenantId AND
                    g."tenantId" = :tenantId
                ON CONFLICT DO NOTHING
            """)
    void directInsertMembershipByExternalId(
        @Param("tenantId") String tenantId,
        @Param("groupExternalId") String groupExternalId,
        @Param("userExternalId") String userExternalId);

    /**
     * Scalar subqueries resolve both internal ids; an unmatched external id yields NULL, the
     * comparison fails and nothing is deleted, while more than one match makes the statement
     * error.
     */
    @Transactional
    @Modifying
    @Query(nativeQuery = true,
        value = """
            DELETE FROM "UGS_UserGroupMembership"
            WHERE "userId" = (SELECT u."internalId" FROM "UGS_User" u WHERE u."externalId" = :userExternalId AND u."tenantId" = :tenantId)
              AND "groupId" = (SELECT g."internalId" FROM "UGS_Group" g WHERE g."externalId" = :groupExternalId AND g."tenantId" = :tenantId)
              AND "tenantId" = :tenantId;
        """)
    void directDeleteMembershipByExternalId(
        @Param("tenantId") String tenantId,
        @Param("groupExternalId") String groupExternalId,
        @Param("userExternalId") String userExternalId);
}
