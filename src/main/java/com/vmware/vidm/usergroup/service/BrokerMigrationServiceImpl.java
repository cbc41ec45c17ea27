/*
 * Migrates a directory and its just-in-time users from a migration request, one step after
 * another. It first makes sure the tenant's ALL_USERS group carries the requested UUID, recreating
 * or creating it as needed. It then reuses an existing directory that matches the request or saves
 * a restricted one. Last, it loads the tenant's user attribute aliases and processes each JIT user
 * in turn against that directory. Each step starts only after the previous one completes normally,
 * so a failure at any point stops the rest.
 */
package com.vmware.vidm.usergroup.service;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.usergroup.DirectoryDomainResolverService;
import com.vmware.vidm.usergroup.model.DirectoryMigration;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.JitUserInfo;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryMigrationMatchingException;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class BrokerMigrationServiceImpl implements BrokerMigrationService {

    /**
     * Passed into every user resolution: the JIT domain is never marked as defaulted and no sync
     * client configuration is attached.
     */
    private static final boolean DOMAIN_NOT_DEFAULTED = false;
    private static final Optional<SyncClientConfiguration> NO_SYNC_CLIENT_ID = Optional.empty();
    private static final Logger log = LoggerFactory.getLogger(BrokerMigrationServiceImpl.class);
    /**
     * Group lookups here do not load members.
     */
    private static final boolean NOT_INCLUDE_MEMBERS = false;

    private final DirectoryService directoryService;
    private final JitUserService jitUserService;
    private final GroupService groupService;
    private final AttributeDefinitionAliasService attributeDefinitionAliasService;
    private final ContextPassingExecutor executor;

    public BrokerMigrationServiceImpl(DirectoryService directoryService,
            JitUserService jitUserService,
            GroupService groupService,
            AttributeDefinitionAliasService attributeDefinitionAliasService,
            @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        this.directoryService = directoryService;
        this.jitUserService = jitUserService;
        this.groupService = groupService;
        this.attributeDefinitionAliasService = attributeDefinitionAliasService;
        this.executor = executor;
    }

    @Override
    public CompletableFuture<Void> migrateBroker(DirectoryMigration directoryMigration) {
        // The order is group, then directory, then aliases, then users. The directory handed to
        // user migration is the one returned by migrateDirectory, and the final UUID is dropped so
        // callers see only completion or failure.
        return migrateAllUsersGroupUuid(directoryMigration.getDirectory().getTenantId(),
                        directoryMigration.getAllUsersGroupId())
                .thenComposeAsync(unused -> migrateDirectory(directoryMigration.getDirectory()), executor)
                .thenCompose(directory ->
                        attributeDefinitionAliasService
                                .getUserAttributeAliases(directoryMigration.getDirectory().getTenantId())
                                .thenComposeAsync(attributeAliases -> migrateJitUsers(
                                        directoryMigration.getDirectory().getTenantId(),
                                        directoryMigration.getJitUsers(), attributeAliases, directory), executor)
                ).thenAccept(uuid -> {});
    }

    /**
     * There are three cases. If the group exists with the requested id, nothing changes; if it
     * exists with another id, it is deleted and then created with the requested id; if it is
     * absent, it is created. The resulting group is discarded.
     */
    private CompletableFuture<Void> migrateAllUsersGroupUuid(String tenantId, UUID allUsersGroupId) {
        return getAllUsersGroup(tenantId)
                .thenComposeAsync(allUsersGroupOpt ->
                        allUsersGroupOpt
                                .map(allUsersGroup ->
                                        Objects.equals(allUsersGroup.getId(), allUsersGroupId) ?
                                                CompletableFuture.completedFuture(null) :
                                                recreateAllUsersGroup(tenantId, allUsersGroupId)
                                )
                                .orElseGet(() ->
                                        createAllUsersGroup(tenantId, allUsersGroupId)
                                ), executor
                )
                .thenCompose(group -> CompletableFutures.COMPLETED_VOID_FUTURE);
    }

    /**
     * The group is looked up by the fixed key ALL_USERS rather than by id.
     */
    private CompletableFuture<Optional<Group>> getAllUsersGroup(String tenantId) {
        return groupService.get(tenantId, "ALL_USERS", NOT_INCLUDE_MEMBERS);
    }


    /**
     * Deletion must finish before creation starts.
     */
    private CompletableFuture<Group> recreateAllUsersGroup(String tenantId, UUID allUsersGroupId) {
        return groupService.deleteAllUsersGroup(tenantId)
                .thenComposeAsync(unused -> createAllUsersGroup(tenantId, allUsersGroupId), executor);
    }

    private CompletableFuture<Group> createAllUsersGroup(String tenantId, UUID allUsersGroupId) {
        return groupService.createAllUsersGroup(tenantId, allUsersGroupId);
    }

    /**
     * An existing directory with the same id is validated and returned as stored; the migration
     * copy is saved through saveRestrictedDirectory only when none exists.
     */
    private CompletableFuture<Directory> migrateDirectory(Directory directoryForMigration) {
        return directoryService.get(directoryForMigration.getTenantId(), directoryForMigration.getId())
                .thenComposeAsync(fetchedDirectoryOpt ->
                        fetchedDirectoryOpt
                                .map(fetchedDirectory -> {
                                    validateAgainstFetchedDirectory(fetchedDirectory, directoryForMigration);
                                    return CompletableFuture.completedFuture(fetchedDirectory);
                                })
                                .orElseGet(() -> directoryService.saveRestrictedDirectory(directoryForMigration)), executor
                );
    }

    private Directory validateAgainstFetchedDirectory(Directory fetchedDirectory, Directory directoryToMigrate) {
        // Type, name and domains must all agree; a mismatch fails the migration with
        // DirectoryMigrationMatchingException and leaves the stored directory unchanged.
        if ((fetchedDirectory.getType() != directoryToMigrate.getType()) ||
                !StringUtils.equals(fetchedDirectory.getName(), directoryToMigrate.getName()) ||
                !isMigrationDomainPresentInFetchedDirectory(fetchedDirectory, directoryToMigrate)) {
            log.warn("Directory already exists with different type, name or domains");
            throw DirectoryMigrationMatchingException.withMatchingError();
        }
        return directoryToMigrate;
    }

    private CompletableFuture<UUID> migrateJitUsers(String tenantId,
            List<JitUserInfo> jitUsersForMigration, List<AttributeAlias> attributeAliases, Directory directory) {
        // Each user's stage is chained onto the previous one, so users are processed one at a time
        // in list order; an empty list yields a completed null result.
        CompletableFuture<UUID> result = CompletableFuture.completedFuture(null);
        for (JitUserInfo user : jitUsersForMigration) {
            result = result.thenComposeAsync(unused -> jitUserService
                    .processJitUserForMigration(tenantId, user, attributeAliases, getUserResolution(directory))
                    .exceptionally(cause -> logAndRethrowUserMigrationException(cause, user.getId()))
                    , executor
            );
        }
        return result;
    }


    /**
     * Every requested domain name must exist in the stored directory, while extra stored domains
     * are allowed. Example: stored {a.com, b.com} with requested {a.com} passes, but requested
     * {c.com} fails.
     */
    private boolean isMigrationDomainPresentInFetchedDirectory(Directory fetchedDirectory,
            Directory directoryToMigrate) {
        Set<String> fetchedDomainNames =
                fetchedDirectory
                        .getDomains()
                        .stream()
                        .map(Domain::getName)
                        .collect(Collectors.toSet());

        Set<String> domainNamesToMigrate =
                directoryToMigrate
                        .getDomains()
                        .stream()
                        .map(Domain::getName)
                        .collect(Collectors.toSet());

        return CollectionUtils.containsAll(fetchedDomainNames, domainNamesToMigrate);
    }

    /**
     * Rethrowing as CompletionException keeps the future failed instead of recovering it; the UUID
     * return type only satisfies exceptionally.
     */
    private UUID logAndRethrowUserMigrationException(Throwable cause, UUID userId) {
        Throwable cleansedCause = ExceptionUtils.cleanseTop(cause);
        log.error("User migration failed for user with id {} due to the following exception: ", userId, cleansedCause);
        throw new CompletionException(cleansedCause);
    }

    /**
     * A new resolution is built for each user from the stored directory.
     */
    private DirectoryDomainResolverService.Resolution getUserResolution(Directory directory) {
        return new DirectoryDomainResolverService.Resolution(
                directory, getJitDomainName(directory.getDomains()), DOMAIN_NOT_DEFAULTED, NO_SYNC_CLIENT_ID);
    }

    /**
     * Takes the first domain in the set's iteration order; an empty set throws
     * NoSuchElementException.
     */
    private String getJitDomainName(Set<Domain> domains) {
        return domains.iterator().next().getName();
    }
}
