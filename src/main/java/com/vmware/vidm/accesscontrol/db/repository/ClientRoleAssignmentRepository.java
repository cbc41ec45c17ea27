package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.ClientRoleAssignmentDb;
import com.vmware.vidm.accesscontrol.model.RoleAssignment;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * Spring Data repository for client role assignments. Queries are derived from method names, so
 * renaming a method changes its query.
 */
@Repository
public interface ClientRoleAssignmentRepository extends RoleAssignmentRepository<ClientRoleAssignmentDb> {

    /**
     * Finds all client role assignments.
     *
     * @param pageable Spring object to manage page size.
     * @return Page instance
     */
    Page<ClientRoleAssignmentDb> findAll(final Pageable pageable);

    /**
     * Returns every assignment of the client within the tenant, expired ones included, or an empty
     * list when none match.
     */
    List<RoleAssignment> findByClientIdAndTenantId(final UUID clientId,
                                                   final String tenantId);

    /**
     * Single-result derived query. It returns null when nothing matches and throws when more than
     * one row matches, so use the list variant below if duplicates can exist.
     */
    RoleAssignment findByTenantIdAndClientIdAndRoleId(final String tenantId,
                                                            final UUID clientId,
                                                            final Long roleId);

    List<RoleAssignment> findAllByTenantIdAndClientIdAndRoleId(final String tenantId,
                                                                     final UUID clientId,
                                                                     final Long roleId);

  

    /**
     * Finds all role assignments for tenantId and roleId.
     *
     * @param tenantId  The tenant ID
     * @param roleId    Identifier of role
     * @return List of role assignments
     */
    List<RoleAssignment> findAllByTenantIdAndRoleId(String tenantId, Long roleId);


    /*
     * Counts client role assignments joined with their resource groups.
     */
    @Query(value = "select count(*) from \"ACS_Client_Role\" a join \"ACS_Client_Role_Assignment_Resource_Group\" b on a.id = b.\"assignmentId\"", nativeQuery = true)
    public long countClientRolesWithResources();


    /*
     * This query is used to fetch count of expiring client role assignments.
     */
    public long countByExpiresAtIsNotNull();

}
