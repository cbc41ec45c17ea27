/*
 * Picks out the sync client configurations whose directory ids consist of exactly the given
 * directory, returning them as a set for deletion.
 */
package com.vmware.vidm.usergroup.util;

import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public final class SyncClientConfigurationUtils {

    private SyncClientConfigurationUtils() {
        //util class
    }

    /**
     * A configuration is kept only if its id collection is non-null, contains directoryId and has
     * exactly one entry. For example, ids {D} are kept, while {D, E} or null are dropped.
     */
    public static Set<SyncClientConfiguration> filterSyncClientConfigurationForDeletion(
            final List<SyncClientConfiguration> syncClientConfigurations,
            final UUID directoryId) {
        // The null filter must run first, because the later filters call contains and size on the
        // collection. Collecting into a set removes configurations that are equal to each other.
        return syncClientConfigurations.stream()
                .filter(syncClientConfiguration -> Objects.nonNull(syncClientConfiguration.getDirectoryIds()))
                .filter(
                        syncClientConfiguration -> syncClientConfiguration.getDirectoryIds().contains(directoryId))
                .filter(syncClientConfiguration -> syncClientConfiguration.getDirectoryIds().size() == 1)
                .collect(Collectors.toSet());
    }

}
