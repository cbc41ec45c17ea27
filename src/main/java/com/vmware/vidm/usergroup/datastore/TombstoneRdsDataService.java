/*
 * Gives async access to tombstones. Paged reads go through the read-only repository and deletes by
 * internal id go through the write repository, each running on the dbOperationsExecutor and
 * returned as a CompletableFuture. Results are cast from the stored entity type to the Tombstone
 * business type. A page read with findTombstoneEntriesByTenantId can be passed to
 * deleteTombstonePage.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.model.business.Tombstone;
import com.vmware.vidm.usergroup.readonly.datastore.TombstoneReadOnlyRepository;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class TombstoneRdsDataService extends AbstractRdsDataService implements TombstoneDataService {

    private final ContextPassingExecutor executor;
    private final TombstoneRepository tombstoneRepository;
    private final TombstoneReadOnlyRepository tombstoneReadOnlyRepository;

    public TombstoneRdsDataService(TombstoneRepository tombstoneRepository,
                                   TombstoneReadOnlyRepository tombstoneReadOnlyRepository,
                                   @Qualifier("dbOperationsExecutor") ContextPassingExecutor executor) {
        this.tombstoneRepository = tombstoneRepository;
        this.tombstoneReadOnlyRepository = tombstoneReadOnlyRepository;
        this.executor = executor;
    }

    /**
     * Deletes the given page of tombstones by their internal ids
     *
     * @param tombstones tombstones
     * @return void
     */
    @Override
    public CompletableFuture<Void> deleteTombstonePage(List<Tombstone> tombstones) {
        // The ids are gathered on the calling thread, so the async task holds only this new list
        // and not the caller's tombstones.
        List<Long> tombStoneInternalIds = tombstones.stream().map(Tombstone::getInternalId).collect(Collectors.toList());
        // No exception conversion is applied here, so repository failures reach the caller through
        // the failed future as they are.
        return CompletableFuture.runAsync(() -> tombstoneRepository.deleteByInternalIdIn(tombStoneInternalIds), executor);
    }

    /**
     * To Get all the tombstone entries for the tenant
     *
     * @param tenantId tenantId
     * @param page     Pageable
     * @return Page<Tombstone>
     */
    @Override
    public CompletableFuture<Page<Tombstone>> findTombstoneEntriesByTenantId(String tenantId, Pageable page) {
        // Page.map casts each entry and keeps the source page's number, size and total.
        return CompletableFuture.supplyAsync(() -> tombstoneReadOnlyRepository.getAllByTenantId(tenantId, page).map(Tombstone.class::cast), executor);
    }
}
