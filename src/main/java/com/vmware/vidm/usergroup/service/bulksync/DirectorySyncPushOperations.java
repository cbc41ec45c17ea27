/*
 * Applies the changes a directory sync library pushes for a tenant to local users, groups and
 * memberships, and records each sync run. User and group creates resolve the LDAP directory config
 * to its broker directory, pair it with the tenant's attribute definitions, convert the pushed
 * object and save it under the directory's sync client id. Updates and deletes first find the
 * single stored record with the same externalId. Those six methods report failure as an ERROR
 * status, not a failed future. pushSyncExecutionStart creates the in-progress run record and
 * returns its internal id; the later run calls address the record by the internal id they are
 * given.
 */
package com.vmware.vidm.usergroup.service.bulksync;

import static com.vmware.vidm.dirsynclib.gateway.PushStatus.Status.ERROR;
import static com.vmware.vidm.dirsynclib.gateway.PushStatus.Status.SUCCESS;

import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.filters.Filter;
import com.vmware.horizon.connector.management.rest.media.syncprofile.ConnectorSyncResult;
import com.vmware.horizon.connector.management.rest.media.syncprofile.eds.DirectorySyncResult;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.gateway.PushStatus;
import com.vmware.vidm.dirsynclib.gateway.models.SyncGroup;
import com.vmware.vidm.dirsynclib.gateway.models.SyncUser;
import com.vmware.vidm.dirsynclib.gateway.models.SyncUserGroupMembership;
import com.vmware.vidm.dirsynclib.gateway.operations.PushOperations;
import com.vmware.vidm.dirsynclib.model.sync.SyncExecution;
import com.vmware.vidm.usergroup.audit.AuditService;
import com.vmware.vidm.usergroup.datastore.GroupDataService;
import com.vmware.vidm.usergroup.datastore.entity.GroupDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapSyncExecutionDb;
import com.vmware.vidm.usergroup.exceptions.SyncGroupException;
import com.vmware.vidm.usergroup.exceptions.SyncUserException;
import com.vmware.vidm.usergroup.model.GroupMember;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecution;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionType;
import com.vmware.vidm.usergroup.model.broker.connector.SyncExecutionMethod;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationNotFoundException;
import com.vmware.vidm.usergroup.service.AttributeDefinitionAliasService;
import com.vmware.vidm.usergroup.service.GroupService;
import com.vmware.vidm.usergroup.service.UserService;
import com.vmware.vidm.usergroup.service.broker.BrokerDirectoryService;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectoryConfigService;
import com.vmware.vidm.usergroup.service.broker.connector.LdapSyncExecutionService;
import com.vmware.vidm.usergroup.service.bulksync.convertors.GroupConvertor;
import com.vmware.vidm.usergroup.service.bulksync.convertors.LdapSyncExecutionMapper;
import com.vmware.vidm.usergroup.service.bulksync.convertors.UserConvertor;

import jakarta.validation.constraints.NotNull;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.directory.api.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Register service beans of LDAP push operations implementation with sync lib
 *
 */
@Service
public class DirectorySyncPushOperations implements PushOperations {

    private static final Logger log = LoggerFactory.getLogger(DirectorySyncPushOperations.class);

    private final UserService userService;
    private final GroupService groupService;
    private final BrokerDirectoryService brokerDirectoryService;
    /**
     * Supplies the tenant's user and group attribute definitions, which both the converters and
     * the externalId searches below need.
     */
    private final AttributeDefinitionAliasService attributeDefinitionService;
    private final LdapDirectoryConfigService ldapDirectoryConfigService;
    private final LdapSyncExecutionService ldapSyncExecutionService;
    /**
     * Called only by patchGroupMembership, which writes membership rows by external ids without
     * loading the user or group.
     */
    private final GroupDataService groupDataService;
    /**
     * This class calls it only to audit membership changes.
     */
    private final AuditService auditService;

    @Autowired
    public DirectorySyncPushOperations(
        UserService userService,
        GroupService groupService,
        BrokerDirectoryService brokerDirectoryService,
        AttributeDefinitionAliasService attributeDefinitionService,
        LdapDirectoryConfigService ldapDirectoryConfigService,
        LdapSyncExecutionService ldapSyncExecutionService,
        GroupDataService groupDataService,
        AuditService auditService
    ) {
        this.userService = userService;
        this.groupService = groupService;
        this.attributeDefinitionService = attributeDefinitionService;
        this.brokerDirectoryService = brokerDirectoryService;
        this.ldapDirectoryConfigService = ldapDirectoryConfigService;
        this.ldapSyncExecutionService = ldapSyncExecutionService;
        this.groupDataService = groupDataService;
        this.auditService = auditService;
    }

    /**
     * Adds the entity's domain to the broker directory when a global catalog sync brings an entity
     * whose domain UserConvertor.domainIsValid rejects against the directory's current domains.
     * The directory object passed in is changed in place and then sent to
     * brokerDirectoryService.update. Otherwise, including every non-global-catalog sync, a future
     * already completed with null is returned, so callers can always chain on it. For example, a
     * missing domain "Sales.Corp" is stored as "sales.corp".
     */
    private CompletableFuture<BrokerDirectory> addDomainToDirectoryIfNeeded(String tenantId,
                                                                            boolean isGlobalCatalog,
                                                                            String domain,
                                                                            BrokerDirectory brokerDirectory) {
        CompletableFuture<BrokerDirectory> updateFuture;
        if (isGlobalCatalog && !UserConvertor.domainIsValid(domain, brokerDirectory.getDirectory().getDomains())) {
            brokerDirectory.getDirectory().getDomains().add(new Domain().withName(domain.toLowerCase()));
            updateFuture = brokerDirectoryService.update(tenantId, brokerDirectory.getDirectory().getId(), brokerDirectory);
        } else {
            updateFuture = CompletableFuture.completedFuture(null);
        }
        return updateFuture;
    }

    /**
     * Once the directory UUID is known, the broker directory and the user attribute definitions
     * are fetched concurrently and joined by thenCombine. The combiner starts the domain update
     * and the save and returns that future, so the result is a future of a future, flattened
     * further down. Any failure along the chain, including a missing sync client configuration,
     * ends as an ERROR status.
     */
    @Override
    public CompletableFuture<PushStatus> createSyncUser(String tenantId, UUID ldapDirectoryConfigId, SyncUser syncUser, boolean isGlobalCatalog) {

        log.info("Create sync user {}", syncUser.getExternalId());

        return ldapDirectoryConfigService.getBrokerDirectoryUuid(tenantId, ldapDirectoryConfigId)
            .thenCompose(brokerDirectoryUuid -> brokerDirectoryService.get(tenantId, brokerDirectoryUuid)
                .thenCombine(attributeDefinitionService.getUserAttributeDefinitions(tenantId),
                    (brokerDirectory, userAttributeDefinitions) -> {
                        var user = UserConvertor.toUser(tenantId,
                            brokerDirectory, syncUser, userAttributeDefinitions, isGlobalCatalog);
                        var syncClientConfiguration = brokerDirectory.getSyncClientConfiguration();

                        // The sync client configuration is checked only after
                        // addDomainToDirectoryIfNeeded has completed, so the domain update does
                        // not depend on it.
                        return addDomainToDirectoryIfNeeded(tenantId, isGlobalCatalog, user.getDomain(), brokerDirectory)
                            .thenCompose(ignored -> {
                                if (syncClientConfiguration != null) {
                                    // A null client id is passed on as an empty Optional.
                                    return userService.save(user, Optional.ofNullable(syncClientConfiguration.getClientId()));
                                } else {
                                    throw SyncClientConfigurationNotFoundException
                                        .withClientId(Objects.requireNonNull(brokerDirectory.getDirectory().getId()).toString());
                                }
                            });
                    })
                .thenCompose(userFuture -> userFuture.thenApply(user -> new PushStatus(SUCCESS)))
                .exceptionally(e -> {
                    log.info("Creating user in LDAP sync failed: {}", syncUser.getExternalId(), e);
                    // Stage failures arrive wrapped in a CompletionException, so the cause carries
                    // the original exception's message.
                    return new PushStatus(ERROR, e.getCause().getMessage());
                }));
    }

    /**
     * findExistingUser returns the freshly converted user, carrying the stored record's id,
     * together with the broker directory. The update writes that converted state over the stored
     * user under the directory's sync client id.
     */
    @Override
    public CompletableFuture<PushStatus> updateSyncUser(String tenantId, UUID ldapDirectoryConfigId, SyncUser syncUser, boolean isGlobalCatalog) {

        log.info("Update sync user {}", syncUser.getExternalId());

        return findExistingUser(tenantId, ldapDirectoryConfigId, syncUser, isGlobalCatalog)
            .thenCompose(findResult -> userService.update(findResult.getLeft(), Optional.ofNullable(
                Objects.requireNonNull(findResult.getRight().getSyncClientConfiguration()).getClientId())))
            .thenApply(user -> (new PushStatus(SUCCESS)))
            .exceptionally(e -> {
                log.info("Updating user in LDAP sync failed: {}", syncUser.getExternalId(), e);
                return new PushStatus(ERROR, e.getCause().getMessage());
            });
    }

    /**
     * Only the id of the stored user matched by externalId is used. That id comes from the search,
     * not from the conversion, so the global catalog flag is passed as false. Zero or several
     * matches become an ERROR status.
     */
    @Override
    public CompletableFuture<PushStatus> deleteSyncUser(String tenantId, UUID ldapDirectoryConfigId, SyncUser syncUser) {

        log.info("Delete sync user {}", syncUser.getExternalId());

        return findExistingUser(tenantId, ldapDirectoryConfigId, syncUser, false)
            .thenCompose(findResult -> userService.delete(tenantId, findResult.getLeft().getId()))
            .thenApply(none -> (new PushStatus(SUCCESS)))
            .exceptionally(e -> {
                log.info("Deleting user in LDAP sync failed: {}", syncUser.getExternalId(), e);
                return new PushStatus(ERROR, e.getCause().getMessage());
            });
    }

    /**
     * Mirrors createSyncUser, using group attribute definitions and GroupConvertor. Here the sync
     * client configuration is checked before any domain update, so a directory without it is left
     * unchanged when this throws.
     */
    @Override
    public CompletableFuture<PushStatus> createSyncGroup(String tenantId, UUID ldapDirectoryConfigId, SyncGroup syncGroup, boolean isGlobalCatalog) {

        log.info("Create sync group {}", syncGroup.getExternalId());

        return ldapDirectoryConfigService.getBrokerDirectoryUuid(tenantId, ldapDirectoryConfigId)
            .thenCompose(brokerDirectoryUuid -> brokerDirectoryService.get(tenantId, brokerDirectoryUuid)
                .thenCombine(attributeDefinitionService.getGroupAttributeDefinitions(tenantId),
                    (brokerDirectory, groupAttributeDefinitions) -> {
                        var group = GroupConvertor.toGroup(tenantId,
                            brokerDirectory, syncGroup, groupAttributeDefinitions, isGlobalCatalog);
                        var syncClientConfiguration = brokerDirectory.getSyncClientConfiguration();
                        if (syncClientConfiguration != null) {
                            return addDomainToDirectoryIfNeeded(tenantId, isGlobalCatalog, group.getDomain(), brokerDirectory)
                                .thenCompose(ignored -> groupService.save(
                                    group, Optional.ofNullable(syncClientConfiguration.getClientId())));
                        } else {
                            throw SyncClientConfigurationNotFoundException
                                .withClientId(Objects.requireNonNull(brokerDirectory.getDirectory().getId()).toString());
                        }
                    })
                .thenCompose(groupFuture -> groupFuture.thenApply(group -> new PushStatus(SUCCESS)))
                .exceptionally(e -> {
                    log.info("Creating group in LDAP sync failed: {}", syncGroup.getExternalId(), e);
                    return new PushStatus(ERROR, e.getCause().getMessage());
                }));
    }

    /**
     * Same flow as updateSyncUser, using findExistingGroup and groupService.update.
     */
    @Override
    public CompletableFuture<PushStatus> updateSyncGroup(String tenantId, UUID ldapDirectoryConfigId, SyncGroup updatedSyncGroup, boolean isGlobalCatalog) {

        log.info("Update sync group {}", updatedSyncGroup.getExternalId());

        return findExistingGroup(tenantId, ldapDirectoryConfigId, updatedSyncGroup, isGlobalCatalog)
            .thenCompose(findResult -> groupService.update(findResult.getLeft(), Optional.ofNullable(
                Objects.requireNonNull(findResult.getRight().getSyncClientConfiguration()).getClientId())))
            .thenApply(group -> (new PushStatus(SUCCESS)))
            .exceptionally(e -> {
                log.info("Updating group in LDAP sync failed: {}", updatedSyncGroup.getExternalId(), e);
                return new PushStatus(ERROR, e.getCause().getMessage());
            });
    }

    /**
     * Groups are removed with groupService.softDelete, whereas users go through
     * userService.delete. As with users, the id comes from the externalId search.
     */
    @Override
    public CompletableFuture<PushStatus> deleteSyncGroup(String tenantId, UUID ldapDirectoryConfigId, SyncGroup syncGroup) {

        log.info("Delete sync group {}", syncGroup.getExternalId());

        return findExistingGroup(tenantId, ldapDirectoryConfigId, syncGroup, false)
            .thenCompose(findResult -> groupService.softDelete(tenantId, findResult.getLeft().getId()))
            .thenApply((ignored) -> (new PushStatus(SUCCESS)))
            .exceptionally(e -> {
                log.info("Deleting group in LDAP sync failed: {}", syncGroup.getExternalId(), e);
                return new PushStatus(ERROR, e.getCause().getMessage());
            });
    }

    /**
     * Create and update are handled alike: both insert the membership through patchGroupMembership
     * with deleteMembers false.
     */
    @Override
    public CompletableFuture<PushStatus> createSyncUserGroupMembership(String tenantId,
                                                                       UUID ldapDirectoryConfigId,
                                                                       SyncUserGroupMembership userGroupMembership) {

        log.debug("Create sync user/group membership {}/{}", userGroupMembership.getGroupExternalId(), userGroupMembership.getUserExternalId());
        return patchGroupMembership(tenantId, userGroupMembership, false);
    }

    @Override
    public CompletableFuture<PushStatus> updateSyncUserGroupMembership(String tenantId,
                                                                       UUID ldapDirectoryConfigId,
                                                                       SyncUserGroupMembership userGroupMembership) {

        log.debug("Update sync user/group membership {}/{}", userGroupMembership.getGroupExternalId(), userGroupMembership.getUserExternalId());
        return patchGroupMembership(tenantId, userGroupMembership, false);
    }

    /**
     * Passes true, so patchGroupMembership deletes the membership by the two external ids.
     */
    @Override
    public CompletableFuture<PushStatus> deleteSyncUserGroupMembership(String tenantId,
                                                                       UUID ldapDirectoryConfigId,
                                                                       SyncUserGroupMembership userGroupMembership) {

        log.debug("Delete sync user/group membership {}/{}", userGroupMembership.getGroupExternalId(), userGroupMembership.getUserExternalId());
        return patchGroupMembership(tenantId, userGroupMembership, true);
    }

    /**
     * Records the start of a run as an INPROGRESS execution tied to the directory config's id,
     * copying the library's run UUID and start time. A missing config fails the returned future
     * with LdapDirectoryConfigNotFoundException. startSync is called directly inside thenApply,
     * and the returned internal id is null when startSync returns null.
     */
    @Override
    public CompletableFuture<Integer> pushSyncExecutionStart(final SyncExecution syncExecution) {
        return ldapDirectoryConfigService.get(syncExecution.getTenantId(), syncExecution.getLdapDirectoryConfigurationId())
                .thenApply(ldapDirectoryConfigOptional -> ldapDirectoryConfigOptional.orElseThrow(
                        () -> LdapDirectoryConfigNotFoundException.withId(String.valueOf(syncExecution.getLdapDirectoryConfigurationId()))))
                .thenApply(ldapDirectoryConfig -> {
                    LdapSyncExecution ldapSyncExecution = new LdapSyncExecutionDb();
                    ldapSyncExecution.setSyncExecutionUuid(syncExecution.getId());
                    ldapSyncExecution.setSyncStartTime(LdapSyncExecutionMapper.toLocalDateTime(syncExecution.getStartTime()));
                    ldapSyncExecution.setStatus(LdapSyncExecutionType.INPROGRESS);
                    ldapSyncExecution.setDirectoryConfigId(ldapDirectoryConfig.getId());

                    LdapSyncExecution result = ldapSyncExecutionService.startSync(ldapSyncExecution);
                    return result != null ? result.getInternalId() : null;
                });

    }

    /**
     * Returns without waiting, because the work runs on the futures. For a global catalog sync it
     * rebuilds the broker directory's domain list from the domains used by the directory's users
     * and groups, plus the domain of the config's base or bind DN. The list is written only when
     * it differs from the current one ignoring case. finalizeSync for the run's internal id is
     * chained onto domainUpdate.
     */
    @Override
    public void pushSyncExecutionFinalize(@NotNull final SyncExecution syncExecution) {

        CompletableFuture<Void> domainUpdate;
        if (syncExecution.isGlobalCatalog()) {
            domainUpdate = ldapDirectoryConfigService.get(syncExecution.getTenantId(), syncExecution.getLdapDirectoryConfigurationId())
                    .thenApply(ldapDirectoryConfigOptional -> ldapDirectoryConfigOptional.orElseThrow(
                            () -> LdapDirectoryConfigNotFoundException.withId(String.valueOf(syncExecution.getLdapDirectoryConfigurationId()))))
                    .thenAccept(ldapDirectoryConfig -> {
                        final String tenantId = syncExecution.getTenantId();
                        var brokerDirectoryInternalId = ldapDirectoryConfig.getBrokerDirectoryInternalId();
                        CompletableFuture<List<String>> userDomainsFuture = userService.getDomainsByTenantIdAndDirectoryId(
                                tenantId, brokerDirectoryInternalId
                        );
                        CompletableFuture<List<String>> groupDomainsFuture = groupService.getDomainsByTenantIdAndDirectoryId(
                                tenantId, brokerDirectoryInternalId
                        );
                        // The user and group domain queries run concurrently, and the merge runs
                        // once both have completed.
                        userDomainsFuture.thenAcceptBoth(groupDomainsFuture, (userDomainsList, groupDomainsList) -> {

                            // distinct() compares exact strings, so case variants such as
                            // "corp.com" and "Corp.com" both survive here; the lowercase
                            // comparison below folds them.
                            List<String> domainsList = Stream
                                    .concat(userDomainsList.stream(), groupDomainsList.stream())
                                    .distinct()
                                    .collect(Collectors.toList());

                            // The config's own domain is appended only when no collected domain
                            // matches it ignoring case. This keeps it listed even when every user
                            // and group sits in other domains.
                            if (domainsList.stream().noneMatch(s -> s.equalsIgnoreCase(extractDomainFromDirectoryConfig(ldapDirectoryConfig)))) {
                                domainsList.add(extractDomainFromDirectoryConfig(ldapDirectoryConfig));
                            }

                            ldapDirectoryConfigService.getBrokerDirectoryUuid(tenantId, syncExecution.getLdapDirectoryConfigurationId())
                                    .thenAccept(brokerDirectoryUuid -> {
                                        brokerDirectoryService.get(tenantId, brokerDirectoryUuid)
                                                .thenApply(brokerDirectory -> {

                                                    // The new Domain objects keep the names' original
                                                    // case; lowercase is used only for the comparison.
                                                    Set<Domain> domains = domainsList.stream()
                                                            .map(d -> new Domain().withName(d))
                                                            .collect(Collectors.toSet());

                                                    Set<String> lowerSet1 = domains.stream()
                                                            .map(domain -> domain.getName().toLowerCase())
                                                            .collect(Collectors.toSet());

                                                    Set<String> lowerSet2 = brokerDirectory.getDirectory().getDomains().stream()
                                                            .map(domain -> domain.getName().toLowerCase())
                                                            .collect(Collectors.toSet());

                                                    // Example: users give [a.com], groups give [A.com,
                                                    // b.com] and the config domain is b.com, so the list
                                                    // is [a.com, A.com, b.com] and lowerSet1 is {a.com,
                                                    // b.com}. If the directory holds {A.com, B.com}, its
                                                    // lowercase set is equal and no update is sent. If
                                                    // it holds only {a.com}, its domains are replaced by
                                                    // the Domain set built from the collected names.
                                                    if (!lowerSet1.equals(lowerSet2)) {
                                                        brokerDirectory.getDirectory().setDomains(domains);
                                                        return brokerDirectoryService.update(tenantId,
                                                                brokerDirectory.getDirectory().getId(),
                                                                brokerDirectory);
                                                    } else {
                                                        return CompletableFuture.completedFuture(null);
                                                    }
                                                });
                                    });
                        });
                    });
        } else {
            domainUpdate = CompletableFuture.completedFuture(null);
        }
        // For non-global-catalog syncs domainUpdate is already complete, so finalizeSync is
        // scheduled at once.
        domainUpdate.thenAccept(ignored -> ldapSyncExecutionService.finalizeSync(syncExecution.getInternalId()));
    }

    /**
     * Picks the DN from which LdapUtils derives the config's domain: the base DN when it is
     * non-empty, and otherwise the bind DN, which is also used when the base DN is null.
     */
    private static String extractDomainFromDirectoryConfig(LdapDirectoryConfig ldapDirectoryConfig) {
        if (!Strings.isEmpty(ldapDirectoryConfig.getBaseDN())) {
            return LdapUtils.getDomainFromDn(ldapDirectoryConfig.getBaseDN());
        } else {
            return LdapUtils.getDomainFromDn(ldapDirectoryConfig.getBindDN());
        }
    }

    /**
     * Maps the library result to an execution record and stamps it with the run's internal id and
     * the config id. It then saves the record together with the user operations, group operations,
     * alerts and name-only group DNs taken from the same result. The save returns its own future,
     * which the final thenCompose flattens. A missing config fails the chain with
     * LdapDirectoryConfigNotFoundException before anything is saved.
     */
    @Override
    public CompletableFuture<LdapSyncExecution> pushSyncResults(final SyncExecution syncExecution, final DirectorySyncResult directorySyncResult) {
        final LdapSyncExecution ldapSyncExecution = LdapSyncExecutionMapper.toLdapSyncExecution(syncExecution, directorySyncResult);
        ldapSyncExecution.setInternalId(syncExecution.getInternalId());

        return ldapDirectoryConfigService.get(syncExecution.getTenantId(), syncExecution.getLdapDirectoryConfigurationId())
                .thenApply(ldapDirectoryConfigOptional -> ldapDirectoryConfigOptional.orElseThrow(
                        () -> LdapDirectoryConfigNotFoundException.withId(String.valueOf(syncExecution.getLdapDirectoryConfigurationId()))))
                .thenApply(ldapDirectoryConfig -> {
                    ldapSyncExecution.setDirectoryConfigId(ldapDirectoryConfig.getId());

                    return ldapSyncExecutionService.save(
                            ldapSyncExecution,
                            LdapSyncExecutionMapper.getUserOperations(directorySyncResult),
                            LdapSyncExecutionMapper.getGroupOperations(directorySyncResult),
                            LdapSyncExecutionMapper.getAlerts(directorySyncResult),
                            LdapSyncExecutionMapper.getGroupNameOnlyDns(directorySyncResult));
                })
                .thenCompose(ldapSyncExecutionCompletableFuture -> ldapSyncExecutionCompletableFuture);
    }

    /**
     * Saves the run as COMPLETED, with the success flag and an end time, along with the name-only
     * group DNs. The saved record is discarded, so callers learn only completion or failure.
     */
    @Override
    public CompletableFuture<Void> pushSyncExecutionCompleted(final SyncExecution syncExecution, final DirectorySyncResult directorySyncResult) {
        return ldapDirectoryConfigService.get(syncExecution.getTenantId(), syncExecution.getLdapDirectoryConfigurationId())
                .thenApply(ldapDirectoryConfigOptional -> ldapDirectoryConfigOptional.orElseThrow(
                        () -> LdapDirectoryConfigNotFoundException.withId(String.valueOf(syncExecution.getLdapDirectoryConfigurationId()))))
                .thenCompose(ldapDirectoryConfig -> {
                    LdapSyncExecution ldapSyncExecution = createLdapSyncExecution(syncExecution, directorySyncResult, ldapDirectoryConfig, true);
                    return ldapSyncExecutionService.saveExecution(ldapSyncExecution, LdapSyncExecutionMapper.getGroupNameOnlyDns(directorySyncResult));
                })
                .thenAccept(savedLdapSyncExecution -> { });
    }

    /**
     * Same as pushSyncExecutionCompleted, but marks the run FAILED and stores the connector's
     * result message key and arguments instead of an end time.
     */
    @Override
    public CompletableFuture<Void> pushSyncExecutionFailure(final SyncExecution syncExecution, final DirectorySyncResult directorySyncResult) {
        return ldapDirectoryConfigService.get(syncExecution.getTenantId(), syncExecution.getLdapDirectoryConfigurationId())
                .thenApply(ldapDirectoryConfigOptional -> ldapDirectoryConfigOptional.orElseThrow(
                        () -> LdapDirectoryConfigNotFoundException.withId(String.valueOf(syncExecution.getLdapDirectoryConfigurationId()))))
                .thenCompose(ldapDirectoryConfig -> {
                    LdapSyncExecution ldapSyncExecution = createLdapSyncExecution(syncExecution, directorySyncResult, ldapDirectoryConfig, false);
                    return ldapSyncExecutionService.saveExecution(ldapSyncExecution, LdapSyncExecutionMapper.getGroupNameOnlyDns(directorySyncResult));
                })
                .thenAccept(savedLdapSyncExecution -> { });
    }

    /**
     * Calls updateAliveTime directly for the given internal id, without a config lookup or a
     * returned future.
     */
    @Override
    public void pushSyncExecutionAliveTime(final int syncExecutionInternalId) {
        log.debug("pushSyncExecutionAliveTime {}", syncExecutionInternalId);
        ldapSyncExecutionService.updateAliveTime(syncExecutionInternalId);
    }

    /**
     * Builds the final run record shared by the completed and failed paths. isSuccess sets both
     * the success flag and the COMPLETED or FAILED status, so the two always agree. The alert
     * count comes from the library's aggregated count on the execution, not from the result.
     */
    private LdapSyncExecution createLdapSyncExecution(final SyncExecution syncExecution,
                                                      final DirectorySyncResult directorySyncResult,
                                                      final LdapDirectoryConfig ldapDirectoryConfig,
                                                      boolean isSuccess) {
        LdapSyncExecution ldapSyncExecution = new LdapSyncExecutionDb();
        ldapSyncExecution.setInternalId(syncExecution.getInternalId());
        ldapSyncExecution.setDirectoryConfigId(ldapDirectoryConfig.getId());
        ldapSyncExecution.setSuccess(isSuccess);
        ldapSyncExecution.setStatus(isSuccess ? LdapSyncExecutionType.COMPLETED : LdapSyncExecutionType.FAILED);
        // The method is mapped by enum constant name, so Enum.valueOf throws
        // IllegalArgumentException when SyncExecutionMethod has no constant named like the
        // library's method.
        ldapSyncExecution.setSyncExecutionMethod(Enum.valueOf(SyncExecutionMethod.class, syncExecution.getSyncMethod().name()));
        ldapSyncExecution.setSyncExecutionUuid(syncExecution.getId());
        ldapSyncExecution.setSyncStartTime(LdapSyncExecutionMapper.toLocalDateTime(syncExecution.getStartTime()));
        ldapSyncExecution.setNumAlerts(syncExecution.getAggregatedAlertCount());
        if (isSuccess) {
            // A successful result must carry the connector's run result, since the end time is
            // read from it.
            ldapSyncExecution.setSyncEndTime(LdapSyncExecutionMapper.toLocalDateTime(
                    directorySyncResult.getConnectorSyncResult().getSyncRunResult().getSyncEndTime()));
        } else {
            // Failed runs get no end time; the message key and its arguments describe the failure
            // instead.
            final ConnectorSyncResult connectorSyncResult = directorySyncResult.getConnectorSyncResult();
            ldapSyncExecution.setSyncResultMessageKey(connectorSyncResult.getSyncResultMessageKey());
            ldapSyncExecution.setKeyArgs(connectorSyncResult.getKeyArgs());
        }
        return ldapSyncExecution;
    }

    /**
     * Inserts or deletes one membership directly by the group and user external ids, then audits
     * it as a member added or removed. The group and member built here exist only for the audit
     * entry: they carry the pushed names with fixed ids, not ids looked up from storage. Unlike
     * the entity methods, failures are not turned into ERROR statuses; the returned future fails
     * and the audit call is skipped.
     */
    private CompletableFuture<PushStatus> patchGroupMembership(String tenantId,
                                                               SyncUserGroupMembership userGroupMembership,
                                                               Boolean deleteMembers) {

        final Group group = new GroupDb();
        group.setId(new UUID(0, 0));
        group.setTenantId(tenantId);
        group.setName(userGroupMembership.getGroupName());

        final GroupMember user = new GroupMember();
        user.setMemberId(new UUID(0, 0));
        user.setMemberName(userGroupMembership.getUserName());

        // Only an explicit false inserts; both true and null take the delete branch.
        if (Boolean.FALSE.equals(deleteMembers)) {
            return groupDataService.directInsertMembershipByExternalId(tenantId,
                userGroupMembership.getGroupExternalId(),
                userGroupMembership.getUserExternalId()).thenApply((ignored) -> {
                // Auditing runs only after the insert has completed successfully, with the member
                // in the added list.
                auditService.auditGroupMember(group, List.of(user), Collections.emptyList());
                return new PushStatus(SUCCESS);
            });
        } else {
            return groupDataService.directDeleteMembershipByExternalId(tenantId,
                userGroupMembership.getGroupExternalId(),
                userGroupMembership.getUserExternalId()).thenApply((ignored) -> {
                // Auditing runs only after the delete has completed successfully, with the member
                // in the removed list.
                auditService.auditGroupMember(group, Collections.emptyList(), List.of(user));
                return new PushStatus(SUCCESS);
            });
        }
    }

    /**
     * Resolves the broker directory and the user attribute definitions concurrently, converts the
     * pushed user, then searches for stored users whose externalId equals the pushed one. The
     * result pairs the converted user, given the id of the single match, with the directory.
     * Updates therefore write the pushed state onto the existing record.
     */
    private CompletableFuture<Pair<User, BrokerDirectory>> findExistingUser(String tenantId,
                                                                            UUID ldapDirectoryConfigId,
                                                                            SyncUser syncUser,
                                                                            boolean isGlobalCatalog) {
        var brokerDirectoryFuture = ldapDirectoryConfigService
            .getBrokerDirectoryUuid(tenantId, ldapDirectoryConfigId)
            .thenCompose(directoryId -> brokerDirectoryService.get(tenantId, directoryId));
        var userAttributeDefinitionsFuture = attributeDefinitionService.getUserAttributeDefinitions(tenantId);

        // A failure in either lookup is rethrown as SyncUserException with the cause's message.
        // Throwing inside exceptionally is what keeps the chain failed instead of recovered.
        return CompletableFuture.allOf(brokerDirectoryFuture, userAttributeDefinitionsFuture)
            .exceptionally(e -> {
                throw SyncUserException.withMessage(syncUser.getExternalId(), e.getCause().getMessage());
            }).thenApply(none -> {
                // join cannot block or fail here: allOf has completed, and a failure would already
                // have been rethrown above.
                var brokerDirectory = brokerDirectoryFuture.join();
                // A directory without sync client configuration fails the lookup; updateSyncUser
                // relies on this check.
                if (brokerDirectory.getSyncClientConfiguration() == null) {
                    throw SyncClientConfigurationNotFoundException
                        .withClientId(Objects.requireNonNull(brokerDirectory.getDirectory().getId()).toString());
                }
                var userAttributeDefinitions = userAttributeDefinitionsFuture.join();

                var user = UserConvertor.toUser(tenantId, brokerDirectory, syncUser, userAttributeDefinitions, isGlobalCatalog);
                try {
                    // A single page is fetched; the exactly-one test below only has to tell one
                    // match from none or several.
                    return userService
                        .search(tenantId, Filter.eq("externalId", syncUser.getExternalId()),
                            Optional.empty(), new Pagination(1, 20),
                            userAttributeDefinitions)
                        .thenApply(existingUsers -> {
                            // Zero matches and duplicate matches both fail as not found. For
                            // example, two stored users with externalId "x1" make the update or
                            // delete report ERROR.
                            if (existingUsers.size() != 1) throw SyncUserException.notFound(syncUser.getExternalId());
                            user.setId(existingUsers.get(0).getId());
                            return Pair.of(user, brokerDirectory);
                        });
                } catch (BadRequestException e) {
                    // search throws BadRequestException synchronously, before any future exists,
                    // so it is caught here and rethrown as SyncUserException.
                    throw SyncUserException.withMessage(syncUser.getExternalId(), e.getCause().getMessage());
                }
            }).thenCompose(outUser -> outUser);
    }

    /**
     * Same lookup as findExistingUser, using group attribute definitions, GroupConvertor,
     * groupService.search and SyncGroupException.
     */
    private CompletableFuture<Pair<Group, BrokerDirectory>> findExistingGroup(String tenantId,
                                                                              UUID ldapDirectoryConfigId,
                                                                              SyncGroup syncGroup,
                                                                              boolean isGlobalCatalog) {
        var brokerDirectoryFuture = ldapDirectoryConfigService
            .getBrokerDirectoryUuid(tenantId, ldapDirectoryConfigId)
            .thenCompose(directoryId -> brokerDirectoryService.get(tenantId, directoryId));
        var groupAttributeDefinitionsFuture = attributeDefinitionService.getGroupAttributeDefinitions(tenantId);

        return CompletableFuture.allOf(brokerDirectoryFuture, groupAttributeDefinitionsFuture)
            .exceptionally(e -> {
                throw SyncGroupException.withMessage(syncGroup.getExternalId(), e.getCause().getMessage());
            }).thenApply(none -> {
                var brokerDirectory = brokerDirectoryFuture.join();
                if (brokerDirectory.getSyncClientConfiguration() == null) {
                    throw SyncClientConfigurationNotFoundException
                        .withClientId(Objects.requireNonNull(brokerDirectory.getDirectory().getId()).toString());
                }
                var groupAttributeDefinitions = groupAttributeDefinitionsFuture.join();

                var group = GroupConvertor.toGroup(tenantId, brokerDirectory, syncGroup, groupAttributeDefinitions, isGlobalCatalog);
                try {
                    return groupService
                        .search(tenantId, Filter.eq("externalId", syncGroup.getExternalId()),
                            Optional.empty(), new Pagination(1, 20),
                            false, groupAttributeDefinitions)
                        .thenApply(existingGroups -> {
                            // Same exactly-one rule: the stored group's id is copied onto the
                            // converted group, so the update targets that record.
                            if (existingGroups.size() != 1) throw SyncGroupException.notFound(syncGroup.getExternalId());
                            group.setId(existingGroups.get(0).getId());
                            return Pair.of(group, brokerDirectory);
                        });
                } catch (BadRequestException e) {
                    throw SyncGroupException.withMessage(syncGroup.getExternalId(), e.getCause().getMessage());
                }
            }).thenCompose(outUser -> outUser);
    }
}
