/*
 * Declares asynchronous storage for cross-references between directory groups and sync runs,
 * addressed by directory UUID and, for reads, by sync UUID.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.model.broker.connector.DirectoryGroupsSyncXref;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface DirectoryGroupsSyncXrefDataService {
    CompletableFuture<DirectoryGroupsSyncXref> save(DirectoryGroupsSyncXref directoryGroupsSyncXref);
    CompletableFuture<Void> deleteByDirectoryId(UUID directoryId);
    /**
     * Takes a list of external identifiers and returns plain strings rather than
     * DirectoryGroupsSyncXref records, unlike getByDirectoryIdAndSyncId.
     */
    CompletableFuture<List<String>> getByDirectoryIdAndExternalIdentifiers(UUID directoryId, List<String> externalIdentifiers);
    CompletableFuture<List<DirectoryGroupsSyncXref>> getByDirectoryIdAndSyncId(UUID directoryId, UUID syncId);
    CompletableFuture<List<String>> getGroupsDn(final UUID directoryId, final String tenantId, final List<String> groupsIds);
}
