/*
 * Repository for rule sets keyed by UUID and returned as the RuleSet model. The paged finders list
 * non-internal rule sets with one tag across several tenants, and the single lookups are scoped to
 * one tenant, with some of them excluding internal rule sets.
 */
package com.vmware.vidm.accesscontrol.db.repository;

import com.vmware.vidm.accesscontrol.db.entity.RuleSetDb;
import com.vmware.vidm.accesscontrol.model.RuleSet;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RuleSetRepository extends JpaRepository<RuleSetDb, UUID> {
    Page<RuleSet> findByTenantIdInAndTagAndInternalFalse(
        Set<String> tenantIds, String tag, Pageable pageable);
    /**
     * Same page as the finder above, minus any rule set whose id is in idsToSkip.
     */
    Page<RuleSet> findByTenantIdInAndTagAndInternalFalseAndIdNotIn(
        Set<String> tenantIds, String tag, Set<UUID> idsToSkip, Pageable pageable);

    RuleSet findByIdAndTenantId(UUID id, String tenantId);

    RuleSet findByIdAndTenantIdAndInternalFalse(UUID id, String tenantId);

    RuleSet findByTenantIdAndNameAndTagAndInternalFalse(String tenantId, String name, String tag);

    /**
     * Results are sorted by name, and ids that do not belong to the tenant are left out.
     */
    List<RuleSet> findByTenantIdAndIdInOrderByNameAsc(String tenantId, Set<UUID> ids);
}
