/*
 * Reads change event logs of one tenant and resource type as slices ordered by event date, then
 * internal id, so a caller can walk events in a stable order. A Slice only tells whether another
 * page follows and needs no total count.
 */
package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.usergroup.datastore.entity.ResourceChangeEventLogDb;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

import jakarta.transaction.Transactional;

import java.time.LocalDateTime;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
public interface ResourceChangeEventLogReadOnlyRepository extends ReadOnlyRepository<ResourceChangeEventLogDb, Long> {
    /**
     * Between includes events dated exactly at fromEventDate or toEventDate; the internal id
     * breaks ties between events with the same date.
     */
    Slice<ResourceChangeEventLogDb>
        getAllByTenantIdAndEventDateBetweenAndResourceTypeOrderByEventDateAscInternalIdAsc(String tenantId,
                                                                                            LocalDateTime fromEventDate,
                                                                                            LocalDateTime toEventDate,
                                                                                            ProvisioningResourceType resourceType, Pageable pageable);

    /**
     * Before is strict: an event dated exactly at eventDate is excluded.
     */
    Slice<ResourceChangeEventLogDb> getAllByTenantIdAndEventDateBeforeAndResourceTypeOrderByEventDateAscInternalIdAsc(String tenantId,
                                                                                                                 LocalDateTime eventDate,
                                                                                                                 ProvisioningResourceType resourceType,
                                                                                                                 Pageable pageable);
}
