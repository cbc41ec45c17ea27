/*
 * Creates, updates, deletes and looks up directories as chains of CompletableFuture stages, and
 * many of those stages run on the injected executor. Creating or updating a directory runs the
 * same steps in order: validation, then persistence, then syncing of pre-provisioned groups, then
 * eviction of the tenant's directory cache entry, then auditing, then a listener callback.
 * Deletion first runs its checks, then marks the directory for deletion, and then either triggers
 * deletion tasks or skips them. Reads hide marked directories unless the caller asks for them. An
 * optional sync client configuration travels with a save or update and is validated against the
 * directory's domains.
 */
package com.vmware.vidm.usergroup.service;

import com.vmware.vidm.accesscontrol.TenantConfigurationService;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.HttpServerException;
import com.vmware.vidm.eecache.EECacheClient;
import com.vmware.vidm.eecache.KeyBuilder;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.usergroup.audit.AuditService;
import com.vmware.vidm.usergroup.datastore.DirectoryDataService;
import com.vmware.vidm.usergroup.datastore.SyncClientConfigurationDataService;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.DirectoryType;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.GroupType;
import com.vmware.vidm.usergroup.model.business.PreProvisionedGroups;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryDeletionValidationException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationNotFoundException;
import com.vmware.vidm.usergroup.service.helpers.DirectoryTaskPair;
import com.vmware.vidm.usergroup.service.listener.EntityOperationListener;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class DirectoryServiceImpl implements DirectoryService {

    private static final Logger log = LoggerFactory.getLogger(DirectoryServiceImpl.class);

    public static final boolean DO_NOT_RENAME_DOMAIN_ON_ENTITIES = false;
    /**
     * These two flags are passed as allowRestrictedNames to saveDirectory, which forwards them to
     * directory validation.
     */
    public static final boolean ALLOW_RESTRICTED_NAMES = true;
    public static final boolean DENY_RESTRICTED_NAMES = false;
    /**
     * Shared log pattern used by get, getDirectoryIncludeMarkForDeletion and findById.
     */
    public static final String FETCHING_DIRECTORY_BY_ID = "Fetching directory by id: {}";
    private final DirectoryDataService directoryDataService;
    private final EntityOperationListener entityOperationListener;
    private final AuditService auditService;
    private final EntityFactory entityFactory;
    /**
     * Executor that runs every stage this class adds with thenComposeAsync or thenApplyAsync; the
     * qualifier on the constructor parameter picks the bean.
     */
    private final ContextPassingExecutor executor;
    private final IdentityProviderService identityProviderService;
    private final DirectoryDeletionService directoryDeletionService;
    private final DirectoryValidationService directoryValidationService;
    private final SyncClientConfigurationValidationService syncClientConfigurationValidationService;
    private final SyncClientConfigurationDataService clientConfigurationDataService;
    private final PreProvisionedGroupService preProvisionedGroupService;
    /**
     * Used only to evict the tenant-wide directory cache entry after a create, update or delete.
     */
    private final EECacheClient eeCacheClient;
    private final TenantConfigurationService tenantConfigurationService;

    @Autowired
    public DirectoryServiceImpl(
            DirectoryDataService directoryDataService,
            EntityOperationListener entityOperationListener,
            AuditService auditService,
            EntityFactory entityFactory,
            DirectoryDeletionService directoryDeletionService,
            DirectoryValidationService directoryValidationService,
            SyncClientConfigurationValidationService syncClientConfigurationValidationService,
            SyncClientConfigurationDataService clientConfigurationDataService,
            PreProvisionedGroupService preProvisionedGroupService,
            EECacheClient eeCacheClient,
            @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor,
            IdentityProviderService identityProviderService,
            @Lazy TenantConfigurationService tenantConfigurationService) {

        this.directoryDataService = directoryDataService;
        this.entityOperationListener = entityOperationListener;
        this.auditService = auditService;
        this.entityFactory = entityFactory;
        this.executor = executor;
        this.identityProviderService = identityProviderService;
        this.directoryDeletionService = directoryDeletionService;
        this.directoryValidationService = directoryValidationService;
        this.syncClientConfigurationValidationService = syncClientConfigurationValidationService;
        this.clientConfigurationDataService = clientConfigurationDataService;
        this.eeCacheClient = eeCacheClient;
        this.preProvisionedGroupService = preProvisionedGroupService;
        this.tenantConfigurationService = tenantConfigurationService;
    }

    /**
     * @param directory Throws a {@link ConstraintViolationException}
     *                  if any fields in the directory are not valid, including invalid domains.
     */
    @Override
    public CompletableFuture<Directory> save(
            @Valid Directory directory,
            Optional<SyncClientConfiguration> syncClientConfigurationOpt) {
        log.info("Creating directory with name: {}", directory.getName());
        // Restricted domain names are rejected on this path. The sync client configuration, if
        // given, is saved bound to the new directory's id.
        return saveDirectory(directory, syncClientConfigurationOpt, DENY_RESTRICTED_NAMES);
    }

    /**
     * @param restrictedDirectory Same constraints in {@link #save(Directory, Optional)}
     *                            however, this is the only one that allows restricted domain names.
     */
    @Override
    public CompletableFuture<Directory> saveRestrictedDirectory(@Valid Directory restrictedDirectory) {
        log.info("Creating restricted directory with name: {}", restrictedDirectory.getName());
        // This path never carries a sync client configuration.
        return saveDirectory(restrictedDirectory, Optional.empty(), ALLOW_RESTRICTED_NAMES);
    }

    @Override
    public CompletableFuture<String> delete(String tenantId, UUID directoryId) {
        // Passing false keeps the deletion tasks enabled, so triggerDelete runs and its task id
        // becomes the result.
        return delete(tenantId, directoryId, false);
    }

    @Override
    public CompletableFuture<String> delete(String tenantId, UUID directoryId, boolean ignoreAsyncOperations) {
        log.info("Deleting directory with id: {}, with ignoreAsyncOperations as {}", directoryId, ignoreAsyncOperations);

        // The lookup includes directories already marked, so deleting a marked directory still
        // goes through. A missing one fails the future with DirectoryNotFoundException. Three
        // checks run before the directory is marked: the actor must not belong to the directory,
        // no enabled JIT identity provider may use it, and the listener pre-hook must pass. If any
        // check fails, the directory stays unmarked. After marking come cache eviction, the DELETE
        // audit and the listener post-hook, in that order.
        return getDirectoryIncludeMarkForDeletion(tenantId, directoryId)
                .thenApply(directoryOptional -> directoryOptional.orElseThrow(() -> DirectoryNotFoundException.withId(String.valueOf(directoryId))))
                .thenComposeAsync(directoryDeletionService::validateActorDoesNotBelongToDirectory, executor) // No Stream
                .thenComposeAsync(this::checkIfDirectoryIsJitInUse, executor)// No Stream
                .thenComposeAsync(entityOperationListener::preDirectoryDelete, executor) // No Stream
                .thenComposeAsync(directory -> directoryDataService.update( // No Stream
                        directory.withMarkedForDeletion(true), false), executor) // This method is altering the existing object
                .thenCompose(directory -> { // No Stream
                    // With async operations ignored, the pair holds only the directory, so the
                    // final result is the task id of a pair whose task was never set.
                    if (ignoreAsyncOperations) {
                        return CompletableFuture.completedFuture(new DirectoryTaskPair().withDirectory(directory));
                    }
                    // triggerDelete yields the pair whose task id becomes the value of the
                    // returned future.
                    return directoryDeletionService.triggerDelete(directory);
                })
                .thenCompose(deletedDirectoryTaskPair -> deleteDirectoryCache(deletedDirectoryTaskPair.getDirectory())
                        .thenApply(ignored -> deletedDirectoryTaskPair)) // No Stream
                .thenComposeAsync(deletedDirectoryTaskPair -> auditService.auditDirectory( // No Stream
                        deletedDirectoryTaskPair.getDirectory(), Optional.empty(), Audit.Type.DELETE)
                        .thenApply(none -> deletedDirectoryTaskPair), executor)
                .thenComposeAsync(deletedDirectoryTaskPair -> entityOperationListener.postDirectoryDelete(deletedDirectoryTaskPair.getDirectory())
                                .thenApply(ignored -> deletedDirectoryTaskPair.getTaskId()), // No Stream
                        executor);
    }

    @Override
    public CompletableFuture<Directory> update(
            @Valid Directory directory,
            Optional<SyncClientConfiguration> syncClientConfigurationOpt,
            boolean preProvisionedGroupsPatchAllowed) {

        log.info("Updating directory with id: {}", directory.getId());

        // get hides directories marked for deletion, so updating a marked directory fails with
        // DirectoryNotFoundException.
        return get(directory.getTenantId(), directory.getId())
                .thenApply(fetchedDirectoryOptional -> fetchedDirectoryOptional.orElseThrow(
                        () -> DirectoryNotFoundException.withId(String.valueOf(directory.getId()))))
                .thenComposeAsync(fetchedDirectory -> {
                    // The copy is also the baseline that validateDirectory and
                    // updatePreProvisionedGroups compare against, so it must be taken before fill
                    // changes fetchedDirectory.
                    Directory initialDirectory = fetchedDirectory.copy(entityFactory); // Saving initial value for audit

                    // The all-users domain and any missing ids are added to the patch before
                    // validation, so the validator sees the final domain set.
                    return addAllUsersDomain(directory)
                        .thenCompose(updateDirectory -> directoryValidationService
                            .validateDirectory(generateAndSetMissingUuids(updateDirectory),
                                    initialDirectory, preProvisionedGroupsPatchAllowed)
                            .thenAccept(ignored -> validateSyncClientConfigurationIfPresent(
                                    syncClientConfigurationOpt, updateDirectory))
                            .thenComposeAsync(ignored -> getSyncClientConfigurationIfPresent(
                                    syncClientConfigurationOpt), // No Stream
                            executor)
                            .thenComposeAsync(fetchedSyncClientConfigOpt -> {
                                Optional<SyncClientConfiguration> initialSyncClientConfig = fetchedSyncClientConfigOpt.map(
                                    fetchedSyncClientConfig -> fetchedSyncClientConfig.copy(entityFactory)); // Saving initial value for audit
                                // Copies the caller's sync client values onto the stored
                                // configuration. If the caller supplied none, this stays empty:
                                // the data service then updates only the directory, and no sync
                                // configuration audit is written.
                                Optional<SyncClientConfiguration> fetchedAndFilledSyncClientConfigOpt =
                                        fetchedSyncClientConfigOpt
                                                .filter(fetchedSyncClientConfig -> syncClientConfigurationOpt.isPresent())
                                                .map(fetchedSyncClientConfig -> fetchedSyncClientConfig.fill(syncClientConfigurationOpt.get()));
                                // Order after persisting: reconcile pre-provisioned groups against
                                // the initial copy, evict the cache, reload the group lists so the
                                // returned directory shows what is stored, audit the sync
                                // configuration if one was filled, audit the directory against its
                                // initial copy, then notify the listener.
                                return directoryDataService
                                    .update(fetchedDirectory.fill(updateDirectory), false, fetchedAndFilledSyncClientConfigOpt)
                                    .thenCompose(updated -> updatePreProvisionedGroups(
                                        updateDirectory, initialDirectory, updated, preProvisionedGroupsPatchAllowed))
                                    .thenCompose(this::deleteDirectoryCache) // No Stream
                                    .thenComposeAsync(this::fetchPreProvisionedGroups, executor)
                                    .thenComposeAsync(updatedDirectory ->
                                            fetchedAndFilledSyncClientConfigOpt
                                                .map(fetchedAndFilledSyncClientConfig -> auditService
                                                .auditSyncClientConfiguration( // No Stream
                                                fetchedAndFilledSyncClientConfig, initialSyncClientConfig, Audit.Type.UPDATE))
                                                .orElseGet(() -> CompletableFuture.completedFuture(Optional.empty()))
                                                .thenApply(auditOpt -> updatedDirectory),
                                                executor
                                    ).thenComposeAsync(updatedDirectory -> auditService.auditDirectory( // No Stream
                                            updatedDirectory, Optional.of(initialDirectory), Audit.Type.UPDATE)
                                            .thenApplyAsync(none -> entityOperationListener.postDirectoryUpdate(updatedDirectory),
                                                    executor)
                                            .thenApply(none -> updatedDirectory), executor);
                            }, executor)
                    );
                }, executor);
    }

    @Override
    public CompletableFuture<Optional<Directory>> get(String tenantId, UUID directoryId) {
        log.debug(FETCHING_DIRECTORY_BY_ID, directoryId);
        // Marked directories become empty. Pre-provisioned groups are filled in only when the
        // directory's flag is true. The final identity stage makes the returned future complete on
        // an executor thread.
        return directoryDataService.get(tenantId, directoryId)
                .thenApply(optional -> optional.filter(directory -> !directory.isMarkedForDeletion())) // No Stream
                .thenComposeAsync(this::fetchPreProvisionedGroups, executor)
                .thenApplyAsync(Function.identity(), executor);
    }

    /**
     * Loads the directory even if it is marked for deletion.
     * @param tenantId the tenant unique id
     * @param directoryId the directory unique id
     * @return a CompletableFuture of Optional Directory included the marked for deletion ones
     */
    public CompletableFuture<Optional<Directory>> getDirectoryIncludeMarkForDeletion(
            String tenantId, UUID directoryId) {
        log.debug(FETCHING_DIRECTORY_BY_ID, directoryId);
        // Raw load: marked directories are included, and pre-provisioned groups are not filled in.
        return directoryDataService.get(tenantId, directoryId)
                .thenApplyAsync(Function.identity(), executor);
    }

    @Override
    public CompletableFuture<Optional<Directory>> findByInternalId(String tenantId, Integer internalId) {
        log.debug("Fetching directory by internalId: {}", internalId);
        // Scans every unmarked directory of the tenant and returns the first whose internal id
        // equals the argument, or empty if none does.
        return getAll(tenantId, false)
                .thenApply(directories -> directories.stream()
                                                     .filter(directory -> directory.getInternalId().equals(internalId))
                                                     .findFirst())
                .thenApplyAsync(Function.identity(), executor);
    }

    @Override
    public CompletableFuture<List<Integer>> getByTenantIdAndDirectoryIds(String tenantId, List<UUID> directoryIds) {
        // Fetch internal Ids
        return directoryDataService.getByTenantIdAndDirectoryIds(tenantId, directoryIds);
    }

    @Override
    public CompletableFuture<Optional<Directory>> findById(String tenantId, UUID id) {
        log.debug(FETCHING_DIRECTORY_BY_ID, id);
        // Unlike get, this matches by id over the full unmarked list and never loads
        // pre-provisioned groups.
        return getAll(tenantId, false)
                .thenApply(directories -> directories.stream()
                                                     .filter(directory -> directory.getId().equals(id))
                                                     .findFirst())
                .thenApplyAsync(Function.identity(), executor);
    }

    @Override
    public CompletableFuture<List<Directory>> getAll(String tenantId, boolean includeDirectoryMarkedDeletion) {
        log.debug("Fetching all directories");
        // Always loads pending-delete directories too, then filters in memory. With the flag true
        // the list is returned unchanged, and filtering keeps the data service's order.
        return directoryDataService.getAllIncludingPendingDelete(tenantId)
                .thenApply( // No Stream
                        directories -> directories.stream()
                        .filter(directoryDb -> includeDirectoryMarkedDeletion || !directoryDb.isMarkedForDeletion())
                        .collect(Collectors.toList())
                )
                .thenApplyAsync(Function.identity(), executor);
    }

    @Override
    public CompletableFuture<Optional<Directory>> findDirectoryByDomainNameIgnoreCase(String tenantId, String domainName) {
        log.debug("Loading directory by domain name: {}", domainName);
        // Matching ignores case, so a lookup for "Example.COM" finds a directory with domain
        // "example.com". If several directories share the name, the first in list order wins.
        return getAll(tenantId, false)
                .thenApply(directories ->  directories.stream()
                        .filter(directory -> directory.getDomains()
                                                      .stream()
                                                      .map(Domain::getName)
                                                      .collect(Collectors.toSet())
                                                      .stream()
                                                      .anyMatch(domainName::equalsIgnoreCase))
                        .findFirst());
    }

    private CompletableFuture<Directory> saveDirectory(
            Directory directory,
            Optional<SyncClientConfiguration> syncClientConfigurationOpt,
            boolean allowRestrictedNames) {
        // Validation runs on the raw input, before ids are generated and before the all-users
        // domain is added, whereas update validates after both. Any sync configuration gets its
        // directory ids replaced by the single new id. Pre-provisioned groups are created only
        // after the directory is persisted. Then come cache eviction, the CREATE audit and the
        // listener.
        return directoryValidationService
                .validateDirectory(directory, allowRestrictedNames)
                .thenRun(() -> validateSyncClientConfigurationIfPresent(syncClientConfigurationOpt, directory))
                .thenApply(ignored -> generateAndSetMissingUuids(directory))
                .thenCompose(this::addAllUsersDomain)
                .thenComposeAsync(directoryWithMissingUuids -> directoryDataService.save(
                        directoryWithMissingUuids, // No Stream
                        syncClientConfigurationOpt.map(
                        syncClientConfiguration -> syncClientConfiguration.withDirectoryIds(Collections.singleton(
                        directoryWithMissingUuids.getId())))),
                executor)
                .thenComposeAsync(this::savePreProvisionedGroups, executor)
                .thenCompose(this::deleteDirectoryCache) // No Stream
                .thenComposeAsync(savedDirectory -> auditService.auditDirectory( // No Stream
                        savedDirectory, Optional.empty(), Audit.Type.CREATE)
                        .thenApplyAsync(none -> entityOperationListener.postDirectoryCreate(savedDirectory),
                                executor)
                        .thenApply(none -> savedDirectory),
                executor);
    }

    private CompletableFuture<Directory> addAllUsersDomain(Directory dir) {
        // The directory is changed in place and then returned. A null or false tenant flag is
        // treated as disabled.
        return tenantConfigurationService
                .isAllUsersGroupEnabled(dir.getTenantId())
                .thenApply(isAllUsersGroupEnabled -> {
                    if (Boolean.TRUE.equals(isAllUsersGroupEnabled)) {
                        Set<Domain> domains = dir.getDomains();
                        // A null set is replaced by a new set attached to the directory, so the
                        // added domain stays with it.
                        if (domains == null) {
                            domains = new HashSet<>();
                            dir.setDomains(domains);
                        }
                        // The domain gets a fresh random id on each call. It is added only when
                        // domainNameIsInSet reports that the set lacks it, so repeated updates do
                        // not stack copies.
                        Domain allUsersDomain = new Domain()
                                .withName("vcfsso.local")
                                .withId(UUID.randomUUID());
                        if (!allUsersDomain.domainNameIsInSet(domains)) {
                            domains.add(allUsersDomain);
                        }
                    }
                    // Stamps the tenant id on the domains whether or not the all-users domain was
                    // added.
                    return dir.withTenantIdOnDomains();
                });
    }

    private CompletableFuture<Directory> savePreProvisionedGroups(Directory directory) {
        // Runs only for JIT directories whose flag is true and whose list is non-empty. Each entry
        // expands to one active PRE_PROVISIONED group per name, carrying that entry's domain. For
        // example, {domain a: [g1, g2]} and {domain b: [g3]} give three groups.
        if (DirectoryType.JIT.equals(directory.getType()) && directory.isPreProvisionedGroupsEnabled() != null
                && !Boolean.FALSE.equals(directory.isPreProvisionedGroupsEnabled())
                && !CollectionUtils.isEmpty(directory.getPreProvisionedGroups())) {
            final List<Group> groupsToPreProvision = directory.getPreProvisionedGroups().stream()
                    .flatMap(preProvisionedGroup -> preProvisionedGroup.getGroups().stream()
                            .map(groupName -> entityFactory.createGroup()
                                    .withName(groupName)
                                    .withTenantId(directory.getTenantId())
                                    .withType(GroupType.PRE_PROVISIONED)
                                    .withActive(Boolean.TRUE)
                                    .withDomain(preProvisionedGroup.getDomain())))
                    .collect(Collectors.toList());
            return preProvisionedGroupService.createOrUpdatePreProvisionedGroups(
                directory.getTenantId(),
                groupsToPreProvision
            ).thenApply(ignored -> directory);
        }
        return CompletableFuture.completedFuture(directory);
    }

    private CompletableFuture<Directory> updatePreProvisionedGroups(Directory patchingDirectory, Directory initialDirectory,
            Directory updated, boolean preProvisionedGroupsPatchAllowed) {
        // Nothing changes when the directory did not already have the feature enabled and patching
        // is not allowed. A null list in the patch also leaves the groups alone, while an empty
        // list removes every existing domain's groups.
        if (!Boolean.TRUE.equals(initialDirectory.isPreProvisionedGroupsEnabled()) && !preProvisionedGroupsPatchAllowed) {
            return CompletableFuture.completedFuture(updated);
        } else if (patchingDirectory.getPreProvisionedGroups() == null) {
            return CompletableFuture.completedFuture(updated);
        }

        // Keys are domains, so two entries with the same domain make Collectors.toMap throw
        // IllegalStateException.
        Map<String, PreProvisionedGroups> patchingPreProvisionedGroups = patchingDirectory.getPreProvisionedGroups().stream().collect(
                Collectors.toMap(PreProvisionedGroups::getDomain, preProvisionedGroup -> preProvisionedGroup));

        // A null initial list becomes an empty list on the copy, so every patched domain counts as
        // added.
        if (initialDirectory.getPreProvisionedGroups() == null) {
            initialDirectory.withPreProvsionedGroups(new ArrayList<>());
        }
        Map<String, PreProvisionedGroups> existingPreProvisionedGroups = initialDirectory.getPreProvisionedGroups().stream().collect(
                Collectors.toMap(PreProvisionedGroups::getDomain, preProvisionedGroup -> preProvisionedGroup));

        // Example: existing {a: [g1, g2], b: [g3]} and patch {a: [g2, g4], c: [g5]} give delete
        // {b}, add {c} and update {a}.
        Collection<String> deleteDomains = CollectionUtils.subtract(existingPreProvisionedGroups.keySet(), patchingPreProvisionedGroups.keySet());
        Collection<String> addDomains = CollectionUtils.subtract(patchingPreProvisionedGroups.keySet(), existingPreProvisionedGroups.keySet());
        Collection<String> updateDomains = CollectionUtils.intersection(patchingPreProvisionedGroups.keySet(), existingPreProvisionedGroups.keySet());

        // Every group of a removed domain is deprovisioned; in the example that is g3, created
        // with a null type.
        List<Group> groupsToDeProvision = deleteDomains.stream().flatMap(aDomain ->
                existingPreProvisionedGroups.get(aDomain).getGroups().stream()
                        .map(groupName -> entityFactory.createGroup().withDomain(aDomain).withName(groupName)
                                .withTenantId(patchingDirectory.getTenantId()).withType(null)))
                .collect(Collectors.toList());

        // Names dropped from a kept domain are appended to the same list, so the example's
        // deprovision list becomes [g3, g1].
        updateDomains.stream().flatMap(aDomain -> CollectionUtils.subtract(existingPreProvisionedGroups.get(aDomain).getGroups(),
                patchingPreProvisionedGroups.get(aDomain).getGroups()).stream()
                .map(groupName -> entityFactory.createGroup().withDomain(aDomain).withName(groupName)
                        .withTenantId(patchingDirectory.getTenantId()).withType(null)))
                .collect(Collectors.toCollection(() -> groupsToDeProvision));

        // Names new to a kept domain are provisioned: g4 in the example.
        List<Group> groupsToProvision = updateDomains.stream().flatMap(aDomain ->
                CollectionUtils.subtract(patchingPreProvisionedGroups.get(aDomain).getGroups(),
                existingPreProvisionedGroups.get(aDomain).getGroups()).stream()
                        .map(groupName -> entityFactory.createGroup().withDomain(aDomain).withName(groupName)
                                .withTenantId(patchingDirectory.getTenantId()).withType(GroupType.PRE_PROVISIONED)))
                .collect(Collectors.toList());

        // All names of an added domain are appended, giving [g4, g5]. Unlike the create path,
        // these groups are not marked active.
        addDomains.stream().flatMap(aDomain -> patchingPreProvisionedGroups.get(aDomain).getGroups().stream()
                .map(groupName -> entityFactory.createGroup().withDomain(aDomain).withName(groupName)
                        .withTenantId(patchingDirectory.getTenantId()).withType(GroupType.PRE_PROVISIONED)))
                .collect(Collectors.toCollection(() -> groupsToProvision));

        // Deprovisioning finishes before provisioning starts. The result is the persisted
        // directory, unchanged.
        return preProvisionedGroupService.deletePreProvisionedGroups(patchingDirectory.getTenantId(), groupsToDeProvision)
                .thenCompose(ignored -> preProvisionedGroupService.createOrUpdatePreProvisionedGroups(
                        patchingDirectory.getTenantId(),
                        groupsToProvision))
                .thenApply(ignored -> updated);
    }

    private CompletableFuture<Directory> checkIfDirectoryIsJitInUse(Directory directory) {
        // Deletion is blocked by any identity provider that is not disabled, has JIT enabled and
        // lists this directory's id. The exception thrown inside thenAccept fails the stage.
        // exceptionally then hands it, along with any failure in fetching the providers, to
        // logAndReThrowException, which always rethrows.
        return identityProviderService.getIdentityProviders(directory.getTenantId(), Boolean.TRUE, Boolean.TRUE)
                .thenApply(identityProviderList -> identityProviderList.stream()
                        .filter(identityProvider -> !identityProvider.getDisabled()
                                && identityProvider.getJitEnabled()
                                && identityProvider.getDirectoryIds().contains(directory.getId()))
                        .findAny())
                .thenAccept(enabledJitIdp -> enabledJitIdp
                        .ifPresent(jitIdp -> {
                            log.warn("JIT directory with IDP name {} cannot be deleted", jitIdp.getIdpName());
                            throw DirectoryDeletionValidationException.withJitInUse(jitIdp.getIdpName());
                        }))
                .thenApply(none -> directory)
                .exceptionally(e -> logAndReThrowException(directory, e));
    }

    /**
     * Changes the directory in place. Existing ids are kept, and a null domain set is left null.
     */
    private Directory generateAndSetMissingUuids(Directory directory) {
        if (directory.getId() == null) {
            directory.setId(UUID.randomUUID());
        }

        if (directory.getDomains() == null) {
            return directory;
        }
        directory.getDomains()
                .forEach(domain -> {
                    if (domain.getId() == null) {
                        domain.setId(UUID.randomUUID());
                    }
                });
        return directory;
    }

    private void validateSyncClientConfigurationIfPresent(Optional<SyncClientConfiguration> syncClientConfigurationOpt, Directory directory) {
        // Only checks that the configuration's default domain is among the directory's domains. It
        // throws inside the calling stage, failing that future, and does nothing when no
        // configuration is given.
        syncClientConfigurationOpt.ifPresent(syncClientConfiguration -> syncClientConfigurationValidationService
                .validateDefaultDomainIsPresentInDomainList(syncClientConfiguration, directory.getDomains()));
    }

    private CompletableFuture<Optional<SyncClientConfiguration>> getSyncClientConfigurationIfPresent(
            Optional<SyncClientConfiguration> syncClientConfigurationOpt) {
        // A supplied configuration is looked up by tenant and client id, and a missing stored one
        // fails with SyncClientConfigurationNotFoundException. The result is therefore empty
        // exactly when the input is empty.
        return syncClientConfigurationOpt
                .map(syncClientConfiguration -> clientConfigurationDataService
                        .get(syncClientConfiguration.getTenantId(), syncClientConfiguration.getClientId())
                        .thenApply(configurationOptional -> configurationOptional.orElseThrow(
                                () -> SyncClientConfigurationNotFoundException.withClientId(syncClientConfiguration.getClientId())))
                        .thenApply(Optional::of))
                .orElseGet(() -> CompletableFuture.completedFuture(Optional.empty()));
    }

    private Directory logAndReThrowException(Directory directory, Throwable e) {
        // The type checks below use the throwable returned by ExceptionUtils.cleanse, not the one
        // handed to exceptionally.
        e = ExceptionUtils.cleanse(e);
        // The declared Directory return type fits exceptionally, but every branch throws. The
        // JIT-in-use error is rethrown inside a CompletionException so callers get it back as the
        // cause. A server error has its response body logged as a String, or "No response body" if
        // it has no response. Both a server error and any other failure become a
        // failed-federation-request validation exception.
        if (e instanceof DirectoryDeletionValidationException) {
            log.error("Failed to delete jit in use directory id {}", directory.getId(), e);
            throw new CompletionException(e);
        } else if (e instanceof HttpServerException) {
            final String message = Optional.ofNullable(((HttpServerException) e).getResponse())
                    .map(resp -> resp.deserialize(String.class))
                    .orElse("No response body");
            log.error("Failed to fetch identity providers from federation service {}", message, e);
            throw DirectoryDeletionValidationException.withFailedFederationIdpRequest(e);
        } else {
            throw DirectoryDeletionValidationException.withFailedFederationIdpRequest(e);
        }
    }

    /**
     * Invalidates the existing Directory Cache
     */
    private CompletableFuture<Directory> deleteDirectoryCache(final Directory directory) {
        // The key comes from a template with the tenant id substituted, so the whole tenant's
        // directory entry is evicted, not one directory. The directory passes through whatever the
        // delete reports.
        log.info("Invalidating Directory cache for tenantId: {}", directory.getTenantId());

        return eeCacheClient.deleteQuietly(
                new KeyBuilder("DIRECTORY--UGS--{x-tenant-id}").withVariable("x-tenant-id", directory.getTenantId()).build())
                .thenApply(deleted -> directory);
    }

    private CompletableFuture<Optional<Directory>> fetchPreProvisionedGroups(Optional<Directory> directory) {
        // Overload used by get: an empty Optional, or a flag that is null or false, passes through
        // unchanged. Otherwise the groups are loaded by tenant and internal id and set on the
        // directory.
        if (directory.isPresent()) {
            final Directory curDirectory = directory.get();
            if (curDirectory.isPreProvisionedGroupsEnabled() != null && curDirectory.isPreProvisionedGroupsEnabled()) {
                return preProvisionedGroupService.getAllPreProvisionedGroups(curDirectory.getTenantId(), curDirectory.getInternalId())
                        .thenApply(preProvisionedGroup -> Optional.of(curDirectory.withPreProvsionedGroups(preProvisionedGroup)))
                        .thenApply(Function.identity());
            } else {
                return CompletableFuture.completedFuture(directory);
            }
        } else {
            return CompletableFuture.completedFuture(directory);
        }
    }

    private CompletableFuture<Directory> fetchPreProvisionedGroups(Directory directory) {
        // Overload used after a directory is persisted in update, with the same flag rule; the
        // stage's value type selects this version over the Optional one.
        if (directory.isPreProvisionedGroupsEnabled() != null && directory.isPreProvisionedGroupsEnabled()) {
            return preProvisionedGroupService.getAllPreProvisionedGroups(directory.getTenantId(), directory.getInternalId())
                    .thenApply(directory::withPreProvsionedGroups)
                    .thenApply(Function.identity());
        } else {
            return CompletableFuture.completedFuture(directory);
        }
    }
}
