/*
 * Repository for roles that also implements JpaSpecificationExecutor, so callers can pass
 * Specification filters alongside the paged tenant lookups and the unique lookup by name, type and
 * tenant.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.RoleDb;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface RoleRepository extends JpaRepository<RoleDb, Long>, JpaSpecificationExecutor<RoleDb> {

    public Page<RoleDb> findAll(final Pageable pageable);

    /**
     * Find the roles of a tenant.
     *
     * @param tenantId id of the tenant whose roles to find
     */
    public Page<RoleDb> findByTenantId(final String tenantId, final Pageable pageable);

    /**
     * The ascending roleName order comes from the method name rather than from the Pageable.
     */
    public Page<RoleDb> findByTenantIdAndRoleTypeOrderByRoleNameAsc(final String tenantId, String roleType, final Pageable pageable);

    /**
     * Single-result finder: it returns null when nothing matches and throws when more than one
     * role matches.
     */
    public RoleDb findByRoleNameAndRoleTypeAndTenantId(final String roleName, final String roleType, final String tenantId);
}
