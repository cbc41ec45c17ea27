/*
 * A Spring component that answers directory questions through the user-group DirectoryService. One
 * method turns a list of directory ids into id-and-name pairs, using the tenant's directory list.
 * The other reads a single directory and extracts the pre-provisioned groups configured for a
 * given domain. Both return futures, and the directory data is shaped inside thenApply once the
 * service call completes.
 */
package com.vmware.vidm.federation.gateway;

import com.vmware.vidm.federation.broker.BrokerIdentityProviderDirectory;
import com.vmware.vidm.usergroup.model.Identifiable;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.PreProvisionedGroups;
import com.vmware.vidm.usergroup.service.DirectoryService;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UserGroupFederationDirectoryOperations {

    private static final Logger log = LoggerFactory.getLogger(UserGroupFederationDirectoryOperations.class);
    /**
     * Named value for the boolean argument passed to getAll.
     */
    private static final boolean DO_NOT_INCLUDE_DELETED_DIRECTORIES = false;
    private final DirectoryService service;

    public UserGroupFederationDirectoryOperations(DirectoryService service) {
        this.service = service;
    }

    public CompletableFuture<List<BrokerIdentityProviderDirectory>> getDirectoryIdToNameMapping(final String tenantId,
                                                                                                final List<UUID> directoryIds) {
        // A null or empty id list returns an already completed empty list without calling the
        // directory service.
        if (CollectionUtils.isEmpty(directoryIds)) {
            return CompletableFuture.completedFuture(Collections.emptyList());
        }
        return service.getAll(tenantId, DO_NOT_INCLUDE_DELETED_DIRECTORIES).
                thenApply(directoryList -> mapDirectoryListToIdNameMapForDirectoryIds(directoryIds, directoryList));
    }

    public CompletableFuture<Optional<Set<String>>> getBrokerDirectoryPreProvisionedGroup(String tenantId, UUID directoryId, String domain) {
        return service.get(tenantId, directoryId).
                thenApply(directory -> preProvisionedGroupsFromDirectoryMedia(directory, domain));
    }

    /**
     * Distinguishes three cases. An absent Optional means the directory is missing or the feature
     * is off, a present empty set means it is enabled but nothing matches, and a present non-empty
     * set holds the domain's groups.
     */
    private static Optional<Set<String>> preProvisionedGroupsFromDirectoryMedia(Optional<Directory> directoryOptional,
                                                                                      String domain) {
        if (directoryOptional.isEmpty()) {
            return Optional.empty();
        }
        final Directory directory = directoryOptional.get();
        // A null flag is treated the same as false.
        if (directory.isPreProvisionedGroupsEnabled() == null
                || !directory.isPreProvisionedGroupsEnabled()) {
            return Optional.empty();
        }
        // Enabled with no group list at all still gives a present, empty, mutable set.
        if (Objects.isNull(directory.getPreProvisionedGroups())) {
            return Optional.of(new HashSet<>());
        } else {
            // Uses the first entry whose domain matches ignoring case, so "Example.com" matches an
            // entry for "example.com". No match, or a match whose groups are null, gives a present
            // empty set. Duplicate group names collapse into one.
            return Optional.of(directory.getPreProvisionedGroups().stream()
                    .filter(preProvisionedGroupsTO -> domain.equalsIgnoreCase(preProvisionedGroupsTO.getDomain()))
                    .findFirst()
                    .map(PreProvisionedGroups::getGroups)
                    .map(groups -> groups.stream().collect(Collectors.toSet()))
                    .orElse(Collections.emptySet()));
        }
    }

    private List<BrokerIdentityProviderDirectory> mapDirectoryListToIdNameMapForDirectoryIds(List<UUID> directoryIds,
                                                                                                    List<Directory> directories) {
        // Collectors.toMap throws IllegalStateException if two directories share an id, and
        // NullPointerException if a name is null.
        Map<UUID, String> directoryMediaIdNameMap = directories.stream()
                .collect(Collectors.toMap(Identifiable::getId, Directory::getName));
        // The output keeps the order and length of directoryIds, including repeats. For example,
        // ids [A, B] with only A known give [(A, nameA), (B, empty name)].
        return directoryIds.stream()
                .map(directoryId -> new BrokerIdentityProviderDirectory(directoryId,
                        getDirectoryName(directoryMediaIdNameMap, directoryId)))
                .collect(Collectors.toList());
    }

    /**
     * Ids that are not among the tenant's returned directories are logged as a warning and get an
     * empty-string name instead of failing the whole mapping.
     */
    private String getDirectoryName(Map<UUID, String> directoryMediaIdNameMap, UUID id) {
        if (!directoryMediaIdNameMap.containsKey(id)) {
            log.warn("Directory with id {} is not found in UserGroup. An empty string will be used for the name instead", id);
            return "";
        }
        return directoryMediaIdNameMap.get(id);
    }
}
