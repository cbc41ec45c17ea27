/*
 * Turns a tenant's ALL_USERS group on or off and keeps the directories in step with it.
 * toggleAllUsersGroup checks whether the group exists and acts only when the requested state
 * differs. Enabling creates the group and then adds a fixed domain name to every directory that
 * lacks it. Disabling deletes the group and then removes that domain. Directory updates run in
 * parallel, and the returned future waits for all of them.
 */
package com.vmware.vidm.usergroup.service;

import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.Domain;

import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AllUsersGroupServiceImpl implements AllUsersGroupService {

    private final GroupService groupService;
    private final DirectoryService directoryService;

    private final static Logger log = LoggerFactory.getLogger(AllUsersGroupServiceImpl.class);

    @Autowired
    public AllUsersGroupServiceImpl(GroupService groupService, DirectoryService directoryService) {
        this.groupService = groupService;
        this.directoryService = directoryService;
    }

    @Override
    public CompletableFuture<Void> toggleAllUsersGroup(String tenantId, final boolean enabled) {
        return this.allUsersGroupExists(tenantId)
                .thenCompose(exists -> {
                    // The check only acts on a real change. Enabling an existing group or
                    // disabling an absent one completes at once without any calls.
                    if (Boolean.TRUE.equals(enabled) && Boolean.FALSE.equals(exists)) {
                        // The chained result is replaced with null so both branches yield
                        // CompletableFuture<Void>.
                        return this.enableAllUsersGroup(tenantId).thenApply(v -> null);
                    } else if (Boolean.FALSE.equals(enabled) && Boolean.TRUE.equals(exists)) {
                        return this.disableAllUsersGroup(tenantId);
                    } else {
                        return CompletableFuture.completedFuture(null);
                    }
                });
    }

    public CompletableFuture<Void> enableAllUsersGroup(String tenantId) {
        log.info("Enable ALL_USERS group for tenant {}", tenantId);
        // thenApply yields a nested future from updateDirectoryDomains. thenCompose(f -> f) then
        // flattens it, so the caller waits for the directory updates as well as group creation.
        return groupService.createAllUsersGroup(tenantId)
                .thenApply(allUsersGroup -> updateDirectoryDomains(tenantId, true))
                .thenCompose(f -> f);
    }

    public CompletableFuture<Void> disableAllUsersGroup(String tenantId) {
        log.info("Disable ALL_USERS group for tenant {}", tenantId);
        return groupService.deleteAllUsersGroup(tenantId)
                .thenApply(allUsersGroup -> updateDirectoryDomains(tenantId, false))
                .thenCompose(f -> f);
    }

    /**
     * The method fetches all directories, edits each directory's domain set in memory, and saves
     * only the directories that changed.
     */
    private CompletableFuture<Void> updateDirectoryDomains(String tenantId, boolean enable) {
        return directoryService.getAll(tenantId, false)
                .thenApply(directories -> {
                    LinkedList<CompletableFuture<Directory>> completableFutureList = new LinkedList<>();
                    for (final Directory dir : directories) {
                        final Set<Domain> domains = dir.getDomains();
                        // A fresh Domain acts as a probe. Matching and removal are by name, so a
                        // different Domain instance with the same name counts as present.
                        final Domain allUsersDomain = new Domain().withName("vcfsso.local");
                        if (enable && !allUsersDomain.domainNameIsInSet(domains)) {
                            domains.add(allUsersDomain);
                            completableFutureList.add(directoryService.update(dir));
                        }
                        if (!enable && allUsersDomain.domainNameIsInSet(domains)) {
                            allUsersDomain.removeByNameFromSet(domains);
                            completableFutureList.add(directoryService.update(dir));
                        }
                    }
                    // allOf completes when every update does. With no changed directories the
                    // array is empty, and the future completes immediately.
                    return CompletableFuture.allOf(completableFutureList.toArray(new CompletableFuture[0]));
                })
                .thenCompose(f -> f);
    }

    private CompletableFuture<Boolean> allUsersGroupExists(String tenantId) {
        // The group is looked up by the name "ALL_USERS". Existence is just whether the Optional
        // holds a value.
        return groupService.get(tenantId, "ALL_USERS", false)
                .thenApply(Optional::isPresent);
    }

}
