package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.TombstoneDb;
import com.vmware.vidm.usergroup.model.ResourceType;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Tombstones record removed resources by tenant, resource type and external id.
 * UserCustomRepository writes one when a user with a non-blank external id is deleted. It removes
 * that tombstone when a user with the same external id is persisted again.
 */
@Repository
@Transactional
public interface TombstoneRepository extends JpaRepository<TombstoneDb, Long> {
    /**
     * Get the tombstone based on tenantId, resourceType and externalId
     *
     * @param tenantId     Tenant ID
     * @param resourceType Resource type
     * @param externalId   External ID
     * @return Optional<TombstoneDb>
     */
    Optional<TombstoneDb> findByTenantIdAndResourceTypeAndExternalId(String tenantId,
                                                                     ResourceType resourceType,
                                                                     String externalId);

    /**
     * Delete tombstones based on List of their internal ids
     *
     * @param internalIds List of Ids
     */
    void deleteByInternalIdIn(List<Long> internalIds);
}
