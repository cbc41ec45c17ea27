package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.GroupRoleAssignmentDb;
import com.vmware.vidm.accesscontrol.model.RoleAssignment;

import jakarta.transaction.Transactional;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface GroupRoleAssignmentRepository extends RoleAssignmentRepository<GroupRoleAssignmentDb> {

    /**
     * Finds all group role assignments.
     *
     * @param pageable
     * @return Page instance
     */
    Page<GroupRoleAssignmentDb> findAll(final Pageable pageable);

    /**
     * Single result. It returns null when nothing matches and throws if the tenant, group and role
     * match more than one row.
     */
    RoleAssignment findByTenantIdAndGroupIdAndRoleId(String tenantId,
                                                           UUID groupId,
                                                           Long roleId);

    List<RoleAssignment> findAllByTenantIdAndGroupIdAndRoleId(String tenantId,
                                                                    UUID groupId,
                                                                    Long roleId);

   

    @Query("select assignments from GroupRoleAssignmentDb assignments where "
            + "assignments.tenantId = :tenantId and "
            + "assignments.groupId in :groupIds and "
            + "(assignments.expiresAt is NULL or assignments.expiresAt > :localDateTime)")
    List<RoleAssignment> findNotExpiredAssignmentsForGroups(final String tenantId,
                                                            final LocalDateTime localDateTime,
                                                            final List<UUID> groupIds);

 

    /**
     * Includes expired assignments. Use the findNotExpired variants to filter them out.
     */
    List<RoleAssignment> findByGroupIdAndTenantId(final UUID groupId, final String tenantId);

 

    /**
     * Same expiry rule as the list variant, but for one group. Note that the parameter order
     * differs from that variant.
     */
    @Query("select assignments from GroupRoleAssignmentDb assignments where "
            + "assignments.tenantId = :tenantId and "
            + "assignments.groupId = :groupId and "
            + "(assignments.expiresAt is NULL or assignments.expiresAt > :localDateTime)")
    List<RoleAssignment> findNotExpiredAssignmentsForGroup(final UUID groupId,
                                                            final String tenantId,
                                                            final LocalDateTime localDateTime);
   

    /**
     * Finds all role assignments for tenantId and roleId.
     *
     * @param tenantId  The tenant ID
     * @param roleId    Identifier of role
     * @return List of role assignments
     */
    List<RoleAssignment> findAllByTenantIdAndRoleId(String tenantId, Long roleId);

    /**
     * Delete role assignments for tenantId and the list of group IDs.
     *
     * @param tenantId  The tenant ID
     * @param groupIds  Group ID list
     */
    @Modifying(clearAutomatically = true)
    @Transactional
    @Query("delete from GroupRoleAssignmentDb assignments where assignments.tenantId = :tenantId and assignments.groupId in :groupIds")
    void deleteAllByTenantIdAndGroupIdIn(@Param("tenantId") String tenantId, @Param("groupIds") List<UUID> groupIds);

    /*
     * Counts group role assignments joined with their resource groups.
     */
    @Query(value = "select count(*) from \"ACS_Group_Role\" a join \"ACS_Group_Role_Assignment_Resource_Group\" b on a.id = b.\"assignmentId\"", nativeQuery = true)
    public long countGroupRolesWithResources();

    /*
     * This query is used to fetch count of expiring group role assignments.
     */
    public long countByExpiresAtIsNotNull();
}
