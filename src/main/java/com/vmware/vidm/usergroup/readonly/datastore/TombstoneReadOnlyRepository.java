/*
 * Pages through the tombstone records of one tenant; the Pageable sets page size, page number and
 * any sort.
 */
package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.usergroup.datastore.entity.TombstoneDb;

import jakarta.transaction.Transactional;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
@Transactional
public interface TombstoneReadOnlyRepository extends ReadOnlyRepository<TombstoneDb, Long> {
    /**
     * As a Page, the result also carries the total count of the tenant's tombstones.
     */
    Page<TombstoneDb> getAllByTenantId(String tenantId, Pageable pageable);
}
