/*
 * Declares asynchronous saves, lookups and deletes of directory-level sync records for groups and
 * users, keyed by directory UUID with no tenant id. Groups have a save, two lookups and a delete,
 * while users have only a save and a delete. getGroupsDn takes a domain and a list of group names
 * and completes with a list of Strings.
 */
package com.vmware.vidm.dirsynclib.gateway.operations;

import com.vmware.vidm.dirsynclib.gateway.models.DirectoryGroupsSync;
import com.vmware.vidm.dirsynclib.gateway.models.DirectoryUsersSync;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface UserGroupDirectorySyncOperations {

    CompletableFuture<DirectoryGroupsSync> saveDirectoryGroupsSyncXref(DirectoryGroupsSync directoryGroupsSyncRef);

    CompletableFuture<List<String>> getDirectoryGroupsSyncXrefByExternalId(final UUID directoryId,
                                                                           final List<String> groupDns) ;

    CompletableFuture<List<DirectoryGroupsSync>> getDirectoryGroupsSyncXrefByDirectoryIdAndSyncId(final UUID directoryId,
                                                                                          final UUID syncProfileId);

    CompletableFuture<Void> deleteDirectoryGroupsSyncXrefByDirectoryId(UUID directoryId);

    CompletableFuture<DirectoryUsersSync> saveDirectoryUsersSyncXref(DirectoryUsersSync directoryUsersSync);

    CompletableFuture<Void> deleteDirectoryUsersSyncXrefByDirectoryId(UUID directoryId);

    CompletableFuture<List<String>> getGroupsDn(final UUID directoryId, final String domain, final List<String> groupNames);
}
