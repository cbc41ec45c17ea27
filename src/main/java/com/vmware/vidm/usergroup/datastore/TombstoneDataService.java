/*
 * Declares a paged lookup of tombstones per tenant and deletion of one list of tombstones at a
 * time.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.model.business.Tombstone;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface TombstoneDataService {

   /**
    * Takes Tombstone objects, such as the content of a fetched page, rather than ids.
    */
   CompletableFuture<Void> deleteTombstonePage(final List<Tombstone> tombstones);

   CompletableFuture<Page<Tombstone>> findTombstoneEntriesByTenantId(String tenantId, Pageable pageable);
}
