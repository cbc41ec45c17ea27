/*
 * Declares the asynchronous reads and status updates a sync run uses for users, groups and
 * directory settings, and inherits the config-parameter lookup. Every method takes a tenant id and
 * returns a CompletableFuture, so callers chain or join results instead of blocking inside the
 * call. The four update methods complete with Void and take a target ProvisioningStatus. Directory
 * ids arrive as a String in some methods and as a UUID in others, so callers convert between the
 * two forms.
 */
package com.vmware.vidm.dirsynclib.gateway.operations;

import com.vmware.horizon.connector.management.rest.media.syncprofile.eds.DirectoryPhotoSyncScheduleConfigMedia;
import com.vmware.vidm.dirsynclib.gateway.models.SyncGroup;
import com.vmware.vidm.dirsynclib.gateway.models.SyncUser;
import com.vmware.vidm.dirsynclib.model.LdapUserAttributeMappingList;
import com.vmware.vidm.dirsynclib.model.syncprofile.DirectorySyncProfileDto;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface FetchOperations extends BaseFetchOperations {
    /**
     * directoryId is a String here, but a UUID in the profile, schedule, mapping and paged methods
     * below.
     */
    CompletableFuture<List<SyncUser>> getSyncUsers(String tenantId, String directoryId,
            boolean globalCatalog);

    /**
     * Takes the same globalCatalog flag as getSyncUsers, plus a list of external ids that narrows
     * the result.
     */
    CompletableFuture<List<SyncUser>> getSyncUsersByExternalIds(String tenantId, String directoryId,
                                                        boolean globalCatalog, List<String> externalIds);

    /**
     * Takes two lists of external ids, parents and members, and no directory id, so only the
     * tenant scopes it; the result is a map of String to a map of String to String.
     */
    CompletableFuture<Map<String, Map<String, String>>> getSyncGroupMembersWithDirectness(String tenantId,
                                                                                          List<String> parentExternalIds,
                                                                                          List<String> memberExternalIds);

    CompletableFuture<List<SyncGroup>> getSyncGroupsOnly(String tenantId, String directoryId);

    CompletableFuture<DirectorySyncProfileDto> getDirectorySyncProfileWithGroups(String tenantId, UUID directoryId);

    CompletableFuture<DirectoryPhotoSyncScheduleConfigMedia> getDirectoryPhotoSyncSchedule(String tenantId,
                                                                                           UUID directoryId);

    CompletableFuture<LdapUserAttributeMappingList> getDirectoryUserAttributeMappings(String tenantId,
                                                                                      UUID directoryId);

    /**
     * Paged by an int page index and filtered further by a ProvisioningStatus; unlike
     * getSyncUsers, it takes the directory id as a UUID.
     */
    CompletableFuture<List<SyncUser>> getUsersByDirectoryIdAndTenantIdAndNotInUserSyncXref(String tenantId, UUID directoryId, int page,
                                                                                           ProvisioningStatus provisioningStatus);

    CompletableFuture<List<SyncGroup>> getSyncGroupsByExternalIds(String tenantId, String directoryId,
                                                                  List<String> externalIds);

    /**
     * Group counterpart of the paged user read, with the same UUID directory id, int page and
     * ProvisioningStatus filter.
     */
    CompletableFuture<List<SyncGroup>> getGroupsByDirectoryIdAndTenantIdAndNotInGroupSyncXref(String tenantId, UUID directoryId, int page,
                                                             ProvisioningStatus provisioningStatus);

    /**
     * Completes with a LocalDateTime, which carries no zone or offset, so callers comparing it
     * with other times must agree on the zone.
     */
    CompletableFuture<LocalDateTime> getLastSyncExecutionDateTime(String tenantId, UUID directoryId,
                                                                  boolean globalCatalog);

    /**
     * The Optional inside the future lets the call complete normally with no config, rather than
     * completing with null.
     */
    CompletableFuture<Optional<LdapDirectoryConfig>> getLdapDirectoryConfigWithProvisioningChanged(String tenantId, UUID directoryId);

    /**
     * Takes the external ids, a target status, a map of current statuses and an Integer batchSize;
     * batchSize is boxed, so a caller can pass null.
     */
    CompletableFuture<Void> bulkUpdateGroupsWithExternalIdAndProvisioningStatus(String tenantId, List<String> externalIds,
                                                                               ProvisioningStatus toStatus, Map<String,
                    String> currentStatuses, Integer batchSize);

    /**
     * Uses the same target status and batch size as the bulk variant but no map of current
     * statuses; the parameter order differs, with batchSize first and the ids last.
     */
    CompletableFuture<Void> updateGroupsWithProvisioningStatus(String tenantId, Integer batchSize, ProvisioningStatus toStatus,
                                                               List<String> externalIds);

    /**
     * User counterpart of the bulk group update, with its parameters in the same order.
     */
    CompletableFuture<Void> bulkUpdateUsersWithExternalIdAndProvisioningStatus(String tenantId, List<String> externalIds, ProvisioningStatus toStatus,
                                              Map<String, String> currentStatuses, Integer batchSize);

    /**
     * User counterpart of updateGroupsWithProvisioningStatus; batchSize again comes before the
     * status and the ids come last.
     */
    CompletableFuture<Void> updateUsersWithProvisioningStatus(String tenantId, Integer batchSize, ProvisioningStatus provisioningStatus, List<String> externalIds);
}
