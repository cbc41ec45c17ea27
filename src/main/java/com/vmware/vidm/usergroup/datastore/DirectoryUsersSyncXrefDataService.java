/*
 * Declares asynchronous save and per-directory delete for user sync cross-references, the same
 * pair the group cross-reference service offers, without its lookups.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.model.broker.connector.DirectoryUsersSyncXref;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface DirectoryUsersSyncXrefDataService {
    CompletableFuture<DirectoryUsersSyncXref> save(DirectoryUsersSyncXref directoryUsersXref);
    CompletableFuture<Void> deleteByDirectoryId(UUID directoryId);

}
