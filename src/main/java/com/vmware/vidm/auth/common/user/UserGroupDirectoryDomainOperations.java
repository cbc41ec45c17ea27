/*
 * Builds a tenant's directory domain associations from its non-deleted directories, fetched
 * asynchronously through the user-group operations. Each directory gets an entry in the
 * per-directory map. A directory with dynamic domain support is recorded by id and name in the
 * second map, and its own domains are not listed. Any other directory gets its domains' ids mapped
 * to their names.
 */
package com.vmware.vidm.auth.common.user;

import com.vmware.horizon.connector.management.rest.media.directoryconfig.DirectoryDomainAssociations;
import com.vmware.vidm.usergroup.UserGroupOperations;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// Maps the UserGroup /directories API into a directory domain association map.
@Component
public class UserGroupDirectoryDomainOperations implements DirectoryDomainOperations {
    /**
     * Passed as the first getDirectories flag so deleted directories are left out.
     */
    private static final Boolean DO_NOT_INCLUDE_DELETED_DIRECTORIES = false;
    private final UserGroupOperations userGroupOperations;

    @Autowired
    public UserGroupDirectoryDomainOperations(UserGroupOperations userGroupOperations) {
        this.userGroupOperations = userGroupOperations;
    }

    @Override
    public CompletableFuture<DirectoryDomainAssociations> getDirectoryDomainAssociationsForTenant(String tenantId) {
        return userGroupOperations
                .forTenant(tenantId)
                .getDirectories(DO_NOT_INCLUDE_DELETED_DIRECTORIES, false)
                .thenApply(directoryListMedia -> {
                    final Map<UUID, Map<UUID, String>> associationsMap = new HashMap<>();
                    final Map<UUID, String> globalDirectory = new HashMap<>();
                    directoryListMedia
                            .getItems()
                            .stream()
                            .forEach(directory -> {
                                // Created for every directory before the branch, so a
                                // dynamic-domain directory still has an entry, left empty.
                                associationsMap.put(directory.getId(), new HashMap<>());
                                if (directory.getDynamicDomainSupported()){
                                    // The directory's name, not a domain name, is stored; the
                                    // fetcher matches requested domains against these values.
                                    globalDirectory.put(directory.getId(), directory.getName());
                                } else {
                                    directory
                                            .getDomains()
                                            .stream()
                                            .forEach(domain -> associationsMap
                                                    .get(directory.getId())
                                                    .put(domain.getId(), domain.getName()));
                                }
                            });
                    return new DirectoryDomainAssociations(associationsMap, globalDirectory);
                });
    }
}
