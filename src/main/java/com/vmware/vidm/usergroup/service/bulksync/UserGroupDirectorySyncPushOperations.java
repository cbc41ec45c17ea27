/*
 * Adapts the gateway's directory-sync operations to the local cross-reference data services for
 * users and groups. Saves turn the incoming gateway model into a datastore entity, hand it to the
 * matching data service and map the stored result back into a gateway model. Lookups and deletes
 * by directory id pass straight through to the data services, which are the only state held. The
 * lookup by directory and sync id blocks until its query finishes and then returns an already
 * completed future.
 */
package com.vmware.vidm.usergroup.service.bulksync;

import com.vmware.vidm.dirsynclib.gateway.models.DirectoryGroupsSync;
import com.vmware.vidm.dirsynclib.gateway.models.DirectoryUsersSync;
import com.vmware.vidm.dirsynclib.gateway.operations.UserGroupDirectorySyncOperations;
import com.vmware.vidm.usergroup.datastore.DirectoryGroupsSyncXrefDataService;
import com.vmware.vidm.usergroup.datastore.DirectoryUsersSyncXrefDataService;
import com.vmware.vidm.usergroup.datastore.entity.DirectoryGroupsSyncXrefDb;
import com.vmware.vidm.usergroup.datastore.entity.DirectoryUsersSyncXrefDb;
import com.vmware.vidm.usergroup.model.broker.connector.DirectoryGroupsSyncXref;
import com.vmware.vidm.usergroup.model.broker.connector.DirectoryUsersSyncXref;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implements the gateway's sync operations interface, so the sync library reaches the local
 * datastore through this bean.
 */
@Service
public class UserGroupDirectorySyncPushOperations implements UserGroupDirectorySyncOperations {

    private final DirectoryUsersSyncXrefDataService directoryUsersSyncXrefDataService;
    private final DirectoryGroupsSyncXrefDataService directoryGroupsSyncXrefDataService;

    @Autowired
    public UserGroupDirectorySyncPushOperations(final DirectoryUsersSyncXrefDataService directoryUsersSyncXrefDataService,
                                                final DirectoryGroupsSyncXrefDataService directoryGroupsSyncXrefDataService) {
        this.directoryUsersSyncXrefDataService = directoryUsersSyncXrefDataService;
        this.directoryGroupsSyncXrefDataService = directoryGroupsSyncXrefDataService;
    }

    @Override
    public CompletableFuture<DirectoryGroupsSync> saveDirectoryGroupsSyncXref(final DirectoryGroupsSync directoryGroupsSync) {
        // The returned model is built from the data service's save result, not from the caller's
        // input, so it reflects whatever the stored record holds.
        return directoryGroupsSyncXrefDataService
                .save(transformToDirectoryGroupsSyncXref(directoryGroupsSync))
                .thenApply(this::transformToDirectoryGroupsSync);
    }

    @Override
    public CompletableFuture<List<String>> getDirectoryGroupsSyncXrefByExternalId(UUID directoryId, List<String> groupsExternalIdentifiers) {
        // The result is the list of strings produced by the group data service for the given
        // directory and external identifiers, with nothing added here.
        return directoryGroupsSyncXrefDataService.getByDirectoryIdAndExternalIdentifiers(directoryId, groupsExternalIdentifiers);
    }

    @Override
    public CompletableFuture<List<DirectoryGroupsSync>> getDirectoryGroupsSyncXrefByDirectoryIdAndSyncId(UUID directoryId, UUID syncId) {
        // Results are gathered into this list on the calling thread after the query completes.
        List<DirectoryGroupsSync> directoryGroupsSyncs = new ArrayList<>();
        // join blocks the caller, and a failed query surfaces as a CompletionException thrown from
        // this method rather than as a failed future.
        directoryGroupsSyncXrefDataService.getByDirectoryIdAndSyncId(directoryId, syncId)
                .join()
                .forEach(directoryGroupsSyncXref -> directoryGroupsSyncs.add(transformToDirectoryGroupsSync(directoryGroupsSyncXref)));
        // The future is already complete, so callers chaining on it run without waiting.
        return CompletableFuture.completedFuture(directoryGroupsSyncs);
    }

    @Override
    public CompletableFuture<Void> deleteDirectoryGroupsSyncXrefByDirectoryId(UUID directoryId) {
        return directoryGroupsSyncXrefDataService.deleteByDirectoryId(directoryId);
    }

    @Override
    public  CompletableFuture<DirectoryUsersSync> saveDirectoryUsersSyncXref(final DirectoryUsersSync directoryUsersSync) {
        // Same round trip as the group save, but a user record carries only internal id, directory
        // id, external id and sync id.
        return directoryUsersSyncXrefDataService
                .save(transformToDirectoryUsersSyncXref(directoryUsersSync))
                .thenApply(this::transformToDirectoryUsersSync);
    }

    @Override
    public CompletableFuture<Void> deleteDirectoryUsersSyncXrefByDirectoryId(final UUID directoryId) {
        return directoryUsersSyncXrefDataService.deleteByDirectoryId(directoryId);
    }

    @Override
    public CompletableFuture<List<String>> getGroupsDn(final UUID directoryId, final String baseDn, final List<String> groupsDn) {
        // The base DN is passed through so the data service can narrow the given DNs to one
        // directory subtree.
        return directoryGroupsSyncXrefDataService.getGroupsDn(directoryId, baseDn, groupsDn);
    }

    /**
     * Copies each of the eight group fields one to one, and must stay in step with
     * transformToDirectoryGroupsSync so a save round trip keeps every field.
     */
    private DirectoryGroupsSyncXref transformToDirectoryGroupsSyncXref(final DirectoryGroupsSync directoryGroupsSync) {
        return new DirectoryGroupsSyncXrefDb()
                .withInternalId(directoryGroupsSync.getInternalId())
                .withDirectoryId(directoryGroupsSync.getDirectoryId())
                .withGroupExternalId(directoryGroupsSync.getGroupExternalId())
                .withGroupDn(directoryGroupsSync.getGroupDn())
                .withGroupName(directoryGroupsSync.getGroupName())
                .withSyncId(directoryGroupsSync.getSyncId())
                .withBaseDn(directoryGroupsSync.getBaseDn())
                .withMembers(directoryGroupsSync.getMembers());
    }

    private DirectoryGroupsSync transformToDirectoryGroupsSync(final DirectoryGroupsSyncXref directoryGroupsSyncXref) {
        // Arguments are positional, so their order must match the DirectoryGroupsSync
        // constructor's parameter order.
        return new DirectoryGroupsSync(
                directoryGroupsSyncXref.getInternalId(),
                directoryGroupsSyncXref.getDirectoryId(),
                directoryGroupsSyncXref.getGroupExternalId(),
                directoryGroupsSyncXref.getGroupDn(),
                directoryGroupsSyncXref.getGroupName(),
                directoryGroupsSyncXref.getSyncId(),
                directoryGroupsSyncXref.getBaseDn(),
                directoryGroupsSyncXref.getMembers());
    }

    /**
     * Copies the four user fields, and must stay in step with transformToDirectoryUsersSync.
     */
    private DirectoryUsersSyncXref transformToDirectoryUsersSyncXref(final DirectoryUsersSync directoryUsersSync) {
        return new DirectoryUsersSyncXrefDb()
                .withInternalId(directoryUsersSync.getInternalId())
                .withDirectoryId(directoryUsersSync.getDirectoryId())
                .withUserExternalId(directoryUsersSync.getUserExternalId())
                .withSyncId(directoryUsersSync.getSyncId());
    }

    private DirectoryUsersSync transformToDirectoryUsersSync(final DirectoryUsersSyncXref directoryUsersSyncXref) {
        // Positional arguments, whose order must match the DirectoryUsersSync constructor.
        return new DirectoryUsersSync(
                directoryUsersSyncXref.getInternalId(),
                directoryUsersSyncXref.getDirectoryId(),
                directoryUsersSyncXref.getUserExternalId(),
                directoryUsersSyncXref.getSyncId());
    }

}
