/*
 * Fetches users and groups from a directory in parallel batches and merges the results into one
 * user list and one group list. getUsersAndGroups calls fetchUsersAndGroupsFromDirectory, which
 * splits each domain's identifier list into batches, starts one asynchronous task per batch on
 * that domain's executor, waits for all of them and collects each batch's result pair. Each task
 * runs getUserGroupListFromDirectory, which calls the implementer's directory lookup and sorts the
 * returned objects into users and groups. Implementers supply the per-domain executor, the lookup
 * and the batch size.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.data.fetchers;

import com.google.common.collect.Lists;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.exception.DirectorySyncFailureException;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.SyncExceptionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface BatchedUserGroupDataFetcher extends SyncExceptionHandler {
    
    default Pair<List<LdapUser>, List<LdapGroup>> getUsersAndGroups(Map<String, List<String>> domainDnToUserGroupIdentifier,
            DirectoryConfiguration directoryConfiguration) {
        // Each pair holds one batch's users on the left and its groups on the right; the loop
        // concatenates them in the order of the batch list.
        List<Pair<List<LdapUser>, List<LdapGroup>>> allUsersAndGroups =
                fetchUsersAndGroupsFromDirectory(domainDnToUserGroupIdentifier, directoryConfiguration);
        List<LdapUser> allUsers = new ArrayList<>();
        List<LdapGroup> allGroups = new ArrayList<>();
        allUsersAndGroups.forEach((pair) -> {
            allUsers.addAll(pair.getLeft());
            allGroups.addAll(pair.getRight());
        });
        return Pair.of(allUsers, allGroups);
    }
    
    default List<Pair<List<LdapUser>, List<LdapGroup>>> fetchUsersAndGroupsFromDirectory(
            Map<String, List<String>> domainDnToUserGroupIdentifiers,
            DirectoryConfiguration directoryConfiguration) {
        Logger logger = LoggerFactory.getLogger(BatchedUserGroupDataFetcher.class);
        List<Pair<List<LdapUser>, List<LdapGroup>>> allUsersGroupsFromDirectory = Lists.newArrayList();
    
        logger.info("Batch size for object in directory Query {}", getBatchSizeForDirectoryObject());
        // Example: a domain with 1,200 identifiers and a batch size of 500 becomes batches of 500,
        // 500 and 200. Guava's partition returns views over the source list and rejects a batch
        // size below 1.
        Map<String, List<List<String>>> partitionedGroupDnsByDomain =
                domainDnToUserGroupIdentifiers.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, keyVal ->
                                new ArrayList<>(Lists.partition(keyVal.getValue(), getBatchSizeForDirectoryObject()))));
        // One future per batch; the per-domain lists are flattened into a single list so the
        // batches of all domains run and are waited on together.
        List<CompletableFuture<Pair<List<LdapUser>, List<LdapGroup>>>> allGroupsFutureData =
                partitionedGroupDnsByDomain.entrySet().stream()
                        .map(keyVal -> getBatchedGroupMembersDataFromDirectoryAsync(keyVal.getKey(), keyVal.getValue(),
                                directoryConfiguration))
                        .collect(Collectors.toList())
                        .stream()
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
        CompletableFuture<Void> allFuturesToBlock = CompletableFuture.allOf(
                allGroupsFutureData.toArray(new CompletableFuture[0]));
        try {
            // A failing batch surfaces here as a CompletionException, because the future wraps the
            // DirectorySyncFailureException thrown inside its task.
            allFuturesToBlock.join();
        } catch (final CompletionException e) {
            logger.error("fetchUsersAndGroupsFromDirectory() failed with exception.", e);
            handleExceptions(e);
        }
        // After join the combined future is already complete, so these stages run at once on this
        // thread and fill the list before it is returned. If the combined future failed, they are
        // skipped and the list stays empty unless handleExceptions throws.
        allFuturesToBlock.thenApply(future -> allGroupsFutureData.stream()
                .map(CompletableFuture::join)
                .collect(Collectors.toList()))
                .thenAccept(allUsersGroupsFromDirectory::addAll);
        
        return allUsersGroupsFromDirectory;
    }
    
    default List<CompletableFuture<Pair<List<LdapUser>, List<LdapGroup>>>>
    getBatchedGroupMembersDataFromDirectoryAsync(String domainDn,
            List<List<String>> userGroupIdentifiers,
            DirectoryConfiguration directoryConfiguration) {
        return userGroupIdentifiers.stream()
                .map(userGroupIdentifierBatch ->
                        CompletableFuture.supplyAsync(() ->
                                        getUserGroupListFromDirectory(domainDn, userGroupIdentifierBatch, directoryConfiguration),
                                getSyncTaskExecutor(domainDn)))
                .collect(Collectors.toList());
    }
    
    default Pair<List<LdapUser>, List<LdapGroup>> getUserGroupListFromDirectory(String domainDn,
            List<String> userGroupIdentifiersBatch,
            DirectoryConfiguration directoryConfiguration) {
        Logger logger = LoggerFactory.getLogger(BatchedUserGroupDataFetcher.class);
        try {
            List<LdapObject> ldapUsersAndGroups =
                    getUsersAndGroupsFromDirectory(domainDn, userGroupIdentifiersBatch, directoryConfiguration);
    
            List<LdapUser> users = new ArrayList();
            List<LdapGroup> groups = new ArrayList();
    
            for (LdapObject ldapObject: ldapUsersAndGroups) {
               // Anything that is not an LdapUser is cast to LdapGroup, so the lookup must return
               // only these two kinds.
               if (ldapObject instanceof LdapUser) {
                    users.add((LdapUser) ldapObject);
                } else {
                    groups.add((LdapGroup) ldapObject);
                }
            }
            return Pair.of(users, groups);
        } catch (DirectoryConnectionException | QueryException | AuthenticationException e) {
            logger.error("getUserGroupListFromDirectory() failed with exception.", e);
            // Checked directory exceptions are rethrown unchecked so that this method can run
            // inside the supplyAsync supplier.
            throw new DirectorySyncFailureException(e.getMessage(), e);
        }
    }
    
    Executor getSyncTaskExecutor(final String domainName);
    
    List<LdapObject> getUsersAndGroupsFromDirectory(String domainDn, List<String> userGroupIdentifiersBatch,
            DirectoryConfiguration directoryConfiguration)
            throws DirectoryConnectionException, QueryException, AuthenticationException;
    
    /**
     * Read once for the log line and once per domain when partitioning.
     */
    int getBatchSizeForDirectoryObject();
}
