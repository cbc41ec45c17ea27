/*
 * Implements the dirsynclib FetchOperations contract by reading users, groups, sync profiles,
 * attribute mappings and sync executions that this service already stores, and by forwarding
 * provisioning-status updates to the user and group services. Most user and group lookups share
 * one chain. The LDAP directory config id is resolved to a broker directory UUID, and that broker
 * directory is loaded. Its directory's internal id then selects the rows, and each row is
 * converted to a SyncUser or SyncGroup. Other lookups go to their own services and reshape the
 * result into the library's types. Results come back as CompletableFutures, so a failure in a
 * later stage completes the returned future exceptionally instead of throwing to the caller.
 */
package com.vmware.vidm.usergroup.service.bulksync;

import com.vmware.horizon.connector.management.rest.media.syncprofile.eds.DirectoryPhotoSyncScheduleConfigMedia;
import com.vmware.horizon.tenant.rest.media.ConfigParameter;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.dirsynclib.gateway.models.SyncGroup;
import com.vmware.vidm.dirsynclib.gateway.models.SyncUser;
import com.vmware.vidm.dirsynclib.gateway.operations.FetchOperations;
import com.vmware.vidm.dirsynclib.model.LdapUserAttributeMappingList;
import com.vmware.vidm.dirsynclib.model.syncprofile.DirectorySyncProfileDto;
import com.vmware.vidm.dirsynclib.utils.DateFormatConstants;
import com.vmware.vidm.usergroup.model.broker.connector.IdentityCollection;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.group.LdapGroupSyncInfo;
import com.vmware.vidm.usergroup.model.broker.connector.user.LdapUserSyncInfoResult;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectorySyncProfileNotFoundException;
import com.vmware.vidm.usergroup.service.AttributeDefinitionAliasService;
import com.vmware.vidm.usergroup.service.AttributeMappingService;
import com.vmware.vidm.usergroup.service.GroupService;
import com.vmware.vidm.usergroup.service.UserService;
import com.vmware.vidm.usergroup.service.broker.BrokerDirectoryService;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectoryConfigService;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectorySyncProfileService;
import com.vmware.vidm.usergroup.service.broker.connector.LdapSyncExecutionService;
import com.vmware.vidm.usergroup.service.bulksync.convertors.GroupConvertor;
import com.vmware.vidm.usergroup.service.bulksync.convertors.UserConvertor;
import com.vmware.vidm.usergroup.transformers.LdapGroupTransformer;
import com.vmware.vidm.usergroup.transformers.LdapUserAttributeMappingTransformer;
import com.vmware.vidm.usergroup.transformers.LdapUserTransformer;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators are all final and set once in the constructor, so an instance
 * keeps no per-call state of its own between sync requests.
 */
@Service
public class DirectorySyncFetchOperations implements FetchOperations {

    /**
     * Directness marker attached to every member returned by getSyncGroupMembersWithDirectness; no
     * member is ever reported with any other directness value here.
     */
    private static final String DIRECT = "DIRECT";
    private static final Logger logger = LoggerFactory.getLogger(DirectorySyncFetchOperations.class);
    private final UserService userService;
    private final GroupService groupService;
    /**
     * Executor for the async stages. Methods differ in how much they move onto it: some run only
     * the final conversion there, while others also schedule every compose step on it.
     */
    private final ContextPassingExecutor executor;
    private final LdapDirectoryConfigService ldapDirectoryConfigService;
    private final BrokerDirectoryService brokerDirectoryService;
    private final AttributeMappingService attributeMappingService;
    private final LdapDirectorySyncProfileService ldapDirectorySyncProfileService;
    private final LdapUserTransformer ldapUserTransformer;
    private final LdapGroupTransformer ldapGroupTransformer;
    private final LdapSyncExecutionService ldapSyncExecutionService;
    private final LdapUserAttributeMappingTransformer ldapUserAttributeMappingTransformer;
    private final AttributeDefinitionAliasService attributeDefinitionAliasService;

    /**
     * The qualifier selects the businessOperationsExecutorUgs bean for the executor parameter;
     * every other dependency is injected by type.
     */
    @Autowired
    public DirectorySyncFetchOperations(final UserService userService,
                                        final GroupService groupService,
                                        final LdapDirectoryConfigService ldapDirectoryConfigService,
                                        final BrokerDirectoryService brokerDirectoryService,
                                        final AttributeMappingService attributeMappingService,
                                        final LdapDirectorySyncProfileService ldapDirectorySyncProfileService,
                                        final LdapUserTransformer ldapUserTransformer,
                                        final LdapGroupTransformer ldapGroupTransformer,
                                        @Qualifier("businessOperationsExecutorUgs") final ContextPassingExecutor executor,
                                        final LdapSyncExecutionService ldapSyncExecutionService,
                                        final LdapUserAttributeMappingTransformer ldapUserAttributeMappingTransformer,
                                        final AttributeDefinitionAliasService attributeDefinitionAliasService) {
        this.userService = userService;
        this.groupService = groupService;
        this.ldapDirectoryConfigService = ldapDirectoryConfigService;
        this.brokerDirectoryService = brokerDirectoryService;
        this.attributeMappingService = attributeMappingService;
        this.ldapDirectorySyncProfileService = ldapDirectorySyncProfileService;
        this.ldapUserTransformer = ldapUserTransformer;
        this.ldapGroupTransformer = ldapGroupTransformer;
        this.executor = executor;
        this.ldapSyncExecutionService = ldapSyncExecutionService;
        this.ldapUserAttributeMappingTransformer = ldapUserAttributeMappingTransformer;
        this.attributeDefinitionAliasService = attributeDefinitionAliasService;
    }

    /**
     * Answers from a fixed in-memory table, and tenantId is not consulted. For example,
     * orgEnableGroupMembershipComputationDuringSync yields a completed future whose parameter
     * value is "true", and orgEnableSyncLogAlertsImprovement yields one whose value is "false".
     */
    @Override
    public CompletableFuture<ConfigParameter> getOrgConfigParam(final String tenantId, final String orgConfigParamName) {
        // Only these org config params have fixed values here; any other name yields null
        final Map<String, Boolean> configParams =
                Map.of("orgEnableSyncLogAlertsImprovement",
                        false, "orgEnableGroupMembershipComputationDuringSync", true);
        if (configParams.containsKey(orgConfigParamName)) {
            logger.debug("Get orgConfigParam {} -> {}", orgConfigParamName, configParams.get(orgConfigParamName));
            // The Boolean is rendered as the string "true" or "false", and the third constructor
            // argument is true for both names.
            return CompletableFuture.completedFuture(new ConfigParameter(orgConfigParamName,
                    Boolean.TRUE.equals(configParams.get(orgConfigParamName)) ? "true" : "false", true));
        }
        return null;
    }

    /**
     * Returns every user of the broker directory behind the given LDAP config, converted with
     * UserConvertor. isPhotoSync is not used. A malformed config id makes UUID.fromString throw
     * IllegalArgumentException synchronously, before any future exists. The two compose steps run
     * on whichever thread completes the previous stage; only the conversion is moved onto
     * executor.
     */
    @Override
    public CompletableFuture<List<SyncUser>> getSyncUsers(String tenantId, String ldapDirectoryConfigId,
                                                          boolean isPhotoSync) {
        logger.debug("Get sync users - tenantId: {}, ldapDirectoryConfigId: {}", tenantId, ldapDirectoryConfigId);
        return ldapDirectoryConfigService.getBrokerDirectoryUuid(tenantId, UUID.fromString(ldapDirectoryConfigId))
                .thenCompose(brokerDirectoryId -> brokerDirectoryService.get(tenantId, brokerDirectoryId))
                .thenCompose(brokerDirectory ->
                        userService.getAllByTenantIdAndDirectoryId(tenantId, brokerDirectory.getDirectory().getInternalId()))
                .thenApplyAsync(list -> list.stream().map(UserConvertor::toSyncUser).collect(Collectors.toList()), executor);
    }

    /**
     * Same chain as getSyncUsers, but the user query is limited to the given external ids. Every
     * stage after the UUID lookup is scheduled on executor rather than only the conversion.
     * isPhotoSync is again ignored.
     */
    @Override
    public CompletableFuture<List<SyncUser>> getSyncUsersByExternalIds(String tenantId, String ldapDirectoryConfigId,
                                                                       boolean isPhotoSync, List<String> externalIds) {
        logger.debug("Get sync users - tenantId: {}, ldapDirectoryConfigId: {} and list of externalIds", tenantId, ldapDirectoryConfigId);
        return ldapDirectoryConfigService.getBrokerDirectoryUuid(tenantId, UUID.fromString(ldapDirectoryConfigId))
                .thenComposeAsync(brokerDirectoryId -> brokerDirectoryService.get(tenantId, brokerDirectoryId), executor)
                .thenComposeAsync(brokerDirectory -> userService.getAllByTenantIdAndDirectoryIdAndExternalIds(tenantId,
                        brokerDirectory.getDirectory().getInternalId(), externalIds), executor)
                .thenApplyAsync(list -> list.stream().map(UserConvertor::toSyncUser).collect(Collectors.toList()), executor);
    }

    /**
     * Maps each group external id to its member external ids, each tagged DIRECT. The batch of
     * user external ids is passed unchanged to the group service. For example, {g1: [u1, u2]}
     * becomes {g1: {u1: DIRECT, u2: DIRECT}}. The reshaping runs on the thread that completes the
     * group service future.
     */
    @Override
    public CompletableFuture<Map<String, Map<String, String>>> getSyncGroupMembersWithDirectness(String tenantId,
                                                                                                 List<String> groupExternalIds,
                                                                                                 List<String> batchUserExternalIds) {
        // groupExternalIds must be non-null, because its size is read for the log before the
        // lookup starts.
        logger.debug("Get sync group members with directness - tenantId: {}, number of groups {}", tenantId, groupExternalIds.size());
        return groupService.getMembersExternalIdByExternalId(tenantId, groupExternalIds, batchUserExternalIds)
                .thenApply(membersExternalIds -> {
                    Map<String, Map<String, String>> result = new HashMap<>();
                    for (var group : membersExternalIds.entrySet()) {
                        Map<String, String> members = new HashMap<>();
                        // Duplicate member ids collapse into one key. A group whose member list is
                        // empty still gets an entry, mapped to an empty map.
                        for (String memberExternalId : group.getValue()) {
                            members.put(memberExternalId, DIRECT);
                        }
                        result.put(group.getKey(), members);
                    }
                    return result;
                });
    }

    /**
     * Returns all groups of the broker directory behind the LDAP config as SyncGroup objects, with
     * only the conversion on executor. As in getSyncUsers, a malformed config id fails
     * synchronously in UUID.fromString.
     */
    @Override
    public CompletableFuture<List<SyncGroup>> getSyncGroupsOnly(String tenantId, String ldapDirectoryConfigId) {
        logger.debug("Get sync groups only - tenantId: {}, ldapDirectoryConfigId: {}", tenantId, ldapDirectoryConfigId);
        return ldapDirectoryConfigService.getBrokerDirectoryUuid(tenantId, UUID.fromString(ldapDirectoryConfigId))
                .thenCompose(brokerDirectoryId -> brokerDirectoryService.get(tenantId, brokerDirectoryId))
                .thenCompose(brokerDirectory ->
                        groupService.getAllByTenantIdAndDirectoryId(tenantId, brokerDirectory.getDirectory().getInternalId()))
                .thenApplyAsync(groups -> groups.stream().map(GroupConvertor::toSyncGroup).collect(Collectors.toList()), executor);
    }

    /**
     * Builds a DirectorySyncProfileDto that carries only the identity collection. Its other
     * constructor arguments are two nulls and a new empty list.
     */
    @Override
    public CompletableFuture<DirectorySyncProfileDto> getDirectorySyncProfileWithGroups(String tenantId, UUID directoryId) {
        logger.info("Get directory sync profile with groups - tenantId: {}, directoryId: {}", tenantId, directoryId);
        // An empty Optional becomes LdapDirectorySyncProfileNotFoundException, thrown inside
        // thenApply. The returned future therefore completes exceptionally, with the exception
        // wrapped in a CompletionException, and the next stage is skipped.
        return ldapDirectorySyncProfileService.getByDirectoryUuid(tenantId, directoryId)
                .thenApply(ldapDirectorySyncProfileOptional -> ldapDirectorySyncProfileOptional.orElseThrow(() -> LdapDirectorySyncProfileNotFoundException.withId(directoryId.toString())))
                .thenApply(ldapDirectorySyncProfile -> {
                    // The user and group transformers each read the same profile. Only their
                    // identity parts are kept for the collection built below.
                    final LdapUserSyncInfoResult ldapUserSyncInfoResult = ldapUserTransformer.transformToLdapUserSyncInfoResult(ldapDirectorySyncProfile);
                    final LdapGroupSyncInfo ldapGroupSyncInfo = ldapGroupTransformer.transformToLdapGroupSyncInfo(ldapDirectorySyncProfile);
                    logger.info("Successfully retrieved directory sync profile {}", ldapDirectorySyncProfile.getUuid());
                    final IdentityCollection identityInfo = new IdentityCollection(ldapGroupSyncInfo.getIdentityGroupInfo(), ldapUserSyncInfoResult.getIdentityUserInfo());
                    // The nested groups and members flag is copied straight from the stored
                    // profile, since the transformers' outputs are not used for it.
                    identityInfo.setIncludeNestedGroupsAndMembers(ldapDirectorySyncProfile.getIncludeNestedGroupsAndMembers());

                    return new DirectorySyncProfileDto(null, identityInfo, new ArrayList<>(), null);
                });
    }

    @Override
    public CompletableFuture<DirectoryPhotoSyncScheduleConfigMedia> getDirectoryPhotoSyncSchedule(String tenantId, UUID directoryId) {
        logger.debug("Get directory photo sync schedule - tenantId: {}, directoryId: {}", tenantId, directoryId);
        // Only logs the request; no future is created, and callers receive null.
        return null;
    }

    /**
     * Loads the directory's attribute mappings, drops those with an empty directory name, and
     * converts the rest in two steps. They go first to the media form and then to
     * LdapUserAttributeMappingList, and both steps receive the alias future.
     */
    @Override
    public CompletableFuture<LdapUserAttributeMappingList> getDirectoryUserAttributeMappings(String tenantId, UUID directoryId) {
        // The alias lookup starts before the mapping lookup, so both run concurrently. The
        // transformers get the future itself, not its resolved list.
        CompletableFuture<List<AttributeAlias>> userAttributeAliases =
                attributeDefinitionAliasService.getUserAttributeAliases(tenantId);
        // directoryId is passed as the directory config id, together with a false flag. Each
        // mapping needs a non-null directory name, because isEmpty is called on it in the filter.
        return attributeMappingService.getAllByTenantIdAndDirectoryConfigId(tenantId, directoryId, false)
                .thenApply(attributeMappings -> attributeMappings.stream().filter(obj -> !obj.getDirectoryName().isEmpty()).collect(Collectors.toList()))
                .thenApply(attributeMappings -> ldapUserAttributeMappingTransformer.transformToLdapUserAttributeMappingMedia(attributeMappings, userAttributeAliases))
                .thenApply(ldapUserAttributeMappingListMedia -> ldapUserAttributeMappingTransformer.transformFromMediaToLdapUserAttributeMappingList(ldapUserAttributeMappingListMedia, userAttributeAliases));
    }

    /**
     * Fetches up to pageSize users of the broker directory that are not in UserSyncXref for the
     * given provisioning status. directoryId is the LDAP config UUID, and it is used twice: to
     * find the broker directory and again, next to that directory's internal id, in the user
     * query. All stages after the lookup run on executor.
     */
    @Override
    public CompletableFuture<List<SyncUser>> getUsersByDirectoryIdAndTenantIdAndNotInUserSyncXref(String tenantId,
                                                                                                  UUID directoryId,
                                                                                                  int pageSize,
                                                                                                  ProvisioningStatus provisioningStatus) {
        logger.debug("Get users that are not in UserSyncXref - tenantId: {}, ldapDirectoryConfigId: {}", tenantId, directoryId);
        return ldapDirectoryConfigService.getBrokerDirectoryUuid(tenantId, directoryId)
                .thenComposeAsync(brokerDirectoryId -> brokerDirectoryService.get(tenantId, brokerDirectoryId), executor)
                .thenComposeAsync(brokerDirectory ->
                                userService.getUsersByDirectoryIdAndTenantIdAndNotInUserSyncXref(brokerDirectory.getDirectory().getInternalId(),
                                tenantId, directoryId, pageSize, provisioningStatus), executor)
                .thenApplyAsync(list -> list.stream().map(UserConvertor::toSyncUser).collect(Collectors.toList()), executor);
    }

    /**
     * Group counterpart of getSyncUsersByExternalIds. The same resolution chain runs on executor
     * and ends with GroupConvertor, and a malformed config id again fails synchronously in
     * UUID.fromString.
     */
    @Override
    public CompletableFuture<List<SyncGroup>> getSyncGroupsByExternalIds(final String tenantId,
                                                                         final String ldapDirectoryConfigId,
                                                                         final List<String> externalIds) {
        logger.debug("Get sync groups - tenantId: {}, ldapDirectoryConfigId: {} and list of externalIds", tenantId, ldapDirectoryConfigId);
        return ldapDirectoryConfigService.getBrokerDirectoryUuid(tenantId, UUID.fromString(ldapDirectoryConfigId))
                .thenComposeAsync(brokerDirectoryId -> brokerDirectoryService.get(tenantId, brokerDirectoryId), executor)
                .thenComposeAsync(brokerDirectory -> groupService.getAllByTenantIdAndDirectoryIdAndExternalIds(tenantId,
                        brokerDirectory.getDirectory().getInternalId(), externalIds), executor)
                .thenApplyAsync(list -> list.stream().map(GroupConvertor::toSyncGroup).collect(Collectors.toList()), executor);
    }

    /**
     * Group counterpart of getUsersByDirectoryIdAndTenantIdAndNotInUserSyncXref. It passes the
     * internal directory id, the config UUID, pageSize and provisioningStatus to the group
     * service.
     */
    @Override
    public CompletableFuture<List<SyncGroup>> getGroupsByDirectoryIdAndTenantIdAndNotInGroupSyncXref(String tenantId,
                                                                                                   UUID directoryId,
                                                                                                   int pageSize,
                                                                                                   ProvisioningStatus provisioningStatus) {
        logger.debug("Get groups that are not in GroupSyncXref - tenantId: {}, ldapDirectoryConfigId: {}", tenantId, directoryId);
        return ldapDirectoryConfigService.getBrokerDirectoryUuid(tenantId, directoryId)
                .thenComposeAsync(brokerDirectoryId -> brokerDirectoryService.get(tenantId, brokerDirectoryId), executor)
                .thenComposeAsync(brokerDirectory ->
                                groupService.getGroupsByDirectoryIdAndTenantIdAndNotInGroupSyncXref(brokerDirectory.getDirectory().getInternalId(), tenantId, directoryId, pageSize, provisioningStatus),
                         executor)
                .thenApplyAsync(list -> list.stream().map(GroupConvertor::toSyncGroup).collect(Collectors.toList()), executor);
    }

    /**
     * Gives the end time of the last completed sync execution, with expanded passed through to the
     * lookup. It falls back to DateFormatConstants.LDAP_MIN_SYNC_DATETIME when there is none.
     */
    @Override
    public CompletableFuture<LocalDateTime> getLastSyncExecutionDateTime(String tenantId, UUID directoryUuid, boolean expanded) {
        return ldapSyncExecutionService.getLastCompletedSyncExecution(tenantId, directoryUuid, expanded)
                .thenApply(ldapSyncExecutionWithCounts -> {
                    // Both checks are needed: an execution may be present without a recorded end
                    // time, and then the fallback date is used too.
                    if (ldapSyncExecutionWithCounts.isPresent() && ldapSyncExecutionWithCounts.get().getSyncEndTime() != null) {
                        return ldapSyncExecutionWithCounts.get().getSyncEndTime();
                    }
                    return DateFormatConstants.LDAP_MIN_SYNC_DATETIME;
                });
    }

    @Override
    public CompletableFuture<Optional<LdapDirectoryConfig>> getLdapDirectoryConfigWithProvisioningChanged(final String tenantId,
                                                                                                          final UUID ldapDirectoryConfigId){
        // Pure delegation; the config service's future is returned as is.
        return ldapDirectoryConfigService.getLdapDirectoryConfigWithProvisioningChanged(tenantId, ldapDirectoryConfigId);
    }

    @Override
    public CompletableFuture<Void> bulkUpdateGroupsWithExternalIdAndProvisioningStatus(String tenantId,
                                                                                       List<String> domains,
                                                                                       ProvisioningStatus provisioningStatus,
                                                                                       Map<String, String> externalIdToGroupName,
                                                                                       Integer directoryInternalId) {
        logger.info("Update all groups with external id and provisioning status {} for directory internal id {} ", provisioningStatus, directoryInternalId);
        // Logs at info level without the external-id map, then returns the group service's future
        // unchanged, so completion and failure come from that call.
        return groupService.bulkUpdateGroupsWithExternalIdAndProvisioningStatus(tenantId, domains, provisioningStatus,
                externalIdToGroupName, directoryInternalId);
    }

    @Override
    public CompletableFuture<Void> updateGroupsWithProvisioningStatus(String tenantId,
                                                                      Integer directoryInternalId,
                                                                      ProvisioningStatus provisioningStatus,
                                                                      List<String> externalIds) {
        logger.info("Update all groups with provisioning status {} for directory internal id {} and external ids", provisioningStatus, directoryInternalId);
        // The external ids are not logged; the group service's future is returned directly.
        return groupService.updateGroupsWithProvisioningStatus(tenantId, directoryInternalId,
                                                               provisioningStatus, externalIds);
    }

    @Override
    public CompletableFuture<Void> bulkUpdateUsersWithExternalIdAndProvisioningStatus(String tenantId,
                                                                                      List<String> domains,
                                                                                      ProvisioningStatus provisioningStatus,
                                                                                      Map<String, String> externalIdToUserName,
                                                                                      Integer directoryInternalId) {
        logger.info("Update all users with external id and provisioning status {} for directory internal id {} ", provisioningStatus, directoryInternalId);
        // User counterpart of the group bulk update, delegating to the user service with the same
        // argument order.
        return userService.bulkUpdateUsersWithExternalIdAndProvisioningStatus(tenantId, domains, provisioningStatus,
                externalIdToUserName, directoryInternalId);
    }

    @Override
    public CompletableFuture<Void> updateUsersWithProvisioningStatus(String tenantId,
                                                                     Integer directoryInternalId,
                                                                     ProvisioningStatus provisioningStatus,
                                                                     List<String> externalIds) {
        logger.info("Update all users with provisioning status {} for directory internal id {} and external ids", provisioningStatus, directoryInternalId);
        // User counterpart of updateGroupsWithProvisioningStatus; the user service's future is
        // returned directly.
        return userService.updateUsersWithProvisioningStatus(tenantId, directoryInternalId,
                provisioningStatus, externalIds);
    }
}
