/*
 * Spring Data repository for resource groups, with tenant-scoped lookups and two native
 * multi-statement deletes that clear a group's ties to user, group and client role assignments.
 * deleteExclusivelyAssignedRoles has to run before deleteAssignments, because it finds its targets
 * through the same link tables that deleteAssignments empties. Once the links are gone, its HAVING
 * clause matches nothing.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.ResourceGroupDb;
import com.vmware.vidm.accesscontrol.model.ResourceGroup;

import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ResourceGroupRepository extends JpaRepository<ResourceGroupDb, Integer> {
    public ResourceGroup findByResourceIdAndTenantId(final String resourceId, final String tenantId);

    public Page<ResourceGroup>  findByTenantId(String tenantId, Pageable page);

    /**
     * One native query string holds three DELETE statements separated by semicolons, one per
     * assignment link table, so the JDBC driver must accept several statements in one call. The
     * quoted identifiers keep their mixed case.
     */
    @Modifying
    @Query(value = "DELETE FROM \"ACS_User_Role_Assignment_Resource_Group\" WHERE \"resourceId\" = :resourceGroupId;\n"
                    + "DELETE FROM \"ACS_Group_Role_Assignment_Resource_Group\" WHERE \"resourceId\" = :resourceGroupId;\n"
                    + "DELETE FROM \"ACS_Client_Role_Assignment_Resource_Group\" WHERE \"resourceId\" = :resourceGroupId;\n",
            nativeQuery = true)
    @Transactional
    void deleteAssignments(@Param("resourceGroupId") Integer resourceGroupId);

    /**
     * An assignment qualifies only when it has exactly one link row and that row points at this
     * group, which is what COUNT = 1 together with MAX = id enforces. For example, assignment 7
     * linked to groups 4 and 9 has a count of 2 and survives when group 4 is deleted, while
     * assignment 8 linked only to group 4 is deleted.
     */
    @Modifying
    @Query(value = "DELETE FROM \"ACS_User_Role\"\n"
                    + "    WHERE id IN (SELECT ab.\"assignmentId\" FROM \"ACS_User_Role_Assignment_Resource_Group\" ab\n"
                    + "    GROUP BY ab.\"assignmentId\" HAVING COUNT(ab.\"resourceId\") = 1 AND MAX(ab.\"resourceId\") = :resourceGroupId);\n"
                    + "DELETE FROM \"ACS_Group_Role\"\n"
                    + "    WHERE id IN (SELECT ab.\"assignmentId\" FROM \"ACS_Group_Role_Assignment_Resource_Group\" ab\n"
                    + "    GROUP BY ab.\"assignmentId\" HAVING COUNT(ab.\"resourceId\") = 1 AND MAX(ab.\"resourceId\") = :resourceGroupId);\n"
                    + "DELETE FROM \"ACS_Client_Role\"\n"
                    + "    WHERE id IN (SELECT ab.\"assignmentId\" FROM \"ACS_Client_Role_Assignment_Resource_Group\" ab\n"
                    + "    GROUP BY ab.\"assignmentId\" HAVING COUNT(ab.\"resourceId\") = 1 AND MAX(ab.\"resourceId\") = :resourceGroupId);\n",
            nativeQuery = true)
    @Transactional
    void deleteExclusivelyAssignedRoles(@Param("resourceGroupId") Integer resourceGroupId);

    /**
     * Ids with no matching group in the tenant are simply absent, so the result can be smaller
     * than the input set.
     */
    Set<ResourceGroup> findAllByTenantIdAndResourceIdIn(String tenantId, Set<String> resourceUUIDs);
}
