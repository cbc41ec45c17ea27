/*
 * Creates, updates, deletes and reads sync client configurations by tenant and client id, auditing
 * each write and keeping a reminder event in step with the configuration's access token expiry.
 * Each write is a chain of asynchronous stages on the injected executor: check that the record
 * exists or doesn't, keep only directory ids the tenant really has, check the default domain's
 * directory, adjust the reminder event, persist, then audit. Reminder changes come before the
 * database write, so when persisting fails the chain undoes them and then fails with the
 * persistence error. A property flag, true by default, turns every reminder call into a no-op.
 */
package com.vmware.vidm.usergroup.service;

import static com.vmware.vidm.common.async.CompletableFutures.failed;
import static java.util.concurrent.CompletableFuture.completedFuture;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.persistence.exceptions.OptimisticLockingException;
import com.vmware.vidm.common.reminders.ReminderEventKey;
import com.vmware.vidm.common.reminders.ReminderService;
import com.vmware.vidm.usergroup.audit.AuditService;
import com.vmware.vidm.usergroup.datastore.SyncClientConfigurationDataService;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationInvalidStateException;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationNotFoundException;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class SyncClientConfigurationServiceImpl implements SyncClientConfigurationService {

    private final SyncClientConfigurationDataService clientConfigurationDataService;
    private final DirectoryService directoryService;
    private final AuditService auditService;
    private final EntityFactory entityFactory;
    /**
     * Injected with required = false, so it can be null when no such bean exists; every call on it
     * sits after an isRemindersDisabled check that returns early.
     */
    private final ReminderService reminderService;
    /**
     * Every *Async stage in this class runs on this executor rather than on the thread that
     * completed the previous stage.
     */
    private final ContextPassingExecutor executor;

    /**
     * Defaults to true when the property is absent, so reminder events are only created, updated
     * or deleted once the property is set to false; tests can override it through
     * setIsRemindersDisabled.
     */
    @Value("${reminders.global.disable:true}")
    private boolean isRemindersDisabled;

    private static final Logger logger = LoggerFactory.getLogger(SyncClientConfigurationServiceImpl.class);

    @Autowired
    public SyncClientConfigurationServiceImpl(SyncClientConfigurationDataService clientConfigurationDataService,
                                              DirectoryService directoryService,
                                              AuditService auditService,
                                              EntityFactory entityFactory,
                                              @Autowired(required = false) ReminderService reminderService,
                                              @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        this.clientConfigurationDataService = clientConfigurationDataService;
        this.directoryService = directoryService;
        this.auditService = auditService;
        this.entityFactory = entityFactory;
        this.reminderService = reminderService;
        this.executor = executor;
    }

    /**
     * Fails with SyncClientConfigurationAlreadyExistsException when the tenant already has a
     * configuration for this client id, otherwise validates, creates a reminder if an expiry is
     * set, persists and audits a CREATE with no previous state.
     */
    @Override
    public CompletableFuture<SyncClientConfiguration> save(@Valid SyncClientConfiguration syncClientConfiguration) {
        logger.info("Creating syncClientConfiguration for client: {}", syncClientConfiguration.getClientId());
        return clientConfigurationDataService.get(syncClientConfiguration.getTenantId(), syncClientConfiguration.getClientId())
                .thenComposeAsync(fetchedConfiguration -> {
                    // Nothing has been changed yet at this point, so failing here needs no
                    // reminder cleanup.
                    if (fetchedConfiguration.isPresent()) {
                        return failed(SyncClientConfigurationAlreadyExistsException
                                .withClientId(syncClientConfiguration.getClientId()));
                    }
                    // filterDirectoryIds and validateDefaultDomain mutate and return this same
                    // object, which is why the later stages can ignore their input and use
                    // syncClientConfiguration directly.
                    return filterDirectoryIds(syncClientConfiguration);
                }, executor)
                .thenComposeAsync(this::validateDefaultDomain, executor)
                .thenComposeAsync(ignored -> syncClientConfiguration.getAccessTokenExpiry() != null
                                ? createReminderEventForSyncClientConfig(syncClientConfiguration)
                                : completedFuture(syncClientConfiguration), executor)
                .thenComposeAsync(ignored -> clientConfigurationDataService.save(syncClientConfiguration)
                        .handleAsync((savedSyncClient, exception) -> {
                            // handleAsync yields a future of a future; the
                            // thenCompose(Function.identity()) that follows flattens it so a
                            // failed rollback future fails the whole chain.
                            if (exception != null) {
                                // The data service future may wrap its error, so the top wrapper
                                // is stripped before the cause is logged and rethrown to the
                                // caller.
                                Throwable cause = ExceptionUtils.cleanseTop(exception);
                                logger.debug("Exception occurred while trying to create SyncClientToken {}.",
                                        syncClientConfiguration.getClientId(),
                                        cause);

                                // A reminder may already have been created for this expiry; it is
                                // deleted (when one applies) and the chain then fails with the
                                // persistence cause, not with any reminder error.
                                return deleteReminderEventForSyncClientConfigIfNeededAndFail(syncClientConfiguration, cause);
                            }

                            return CompletableFuture.completedFuture(savedSyncClient);
                        }, executor), executor)
                .thenCompose(Function.identity())
                .thenComposeAsync(savedSyncClient ->
                        auditService.auditSyncClientConfiguration(savedSyncClient, Optional.empty(), Audit.Type.CREATE)
                                .thenApply(none -> savedSyncClient), executor);
    }

    /**
     * Fails with SyncClientConfigurationNotFoundException when nothing is stored; otherwise
     * deletes the row, audits a DELETE and then removes the reminder event, completing with null.
     */
    @Override
    public CompletableFuture<Void> delete(String tenantId, String clientId) {
        logger.info("Deleting syncClientConfiguration for client: {}", clientId);
        // The reminder is removed only after the database delete and the audit succeed, so a
        // failed delete leaves the reminder in place; reminder delete errors are swallowed by
        // deleteReminderEventForSyncClientConfigIfNeeded.
        return get(tenantId, clientId)
                .thenApplyAsync(configurationOptional -> configurationOptional
                        .orElseThrow(() -> SyncClientConfigurationNotFoundException.withClientId(clientId)), executor)
                .thenComposeAsync(configurationToDelete -> clientConfigurationDataService.delete(configurationToDelete)
                        .thenComposeAsync(none -> auditService.auditSyncClientConfiguration(configurationToDelete, Optional.empty(),
                                Audit.Type.DELETE), executor)
                        .thenComposeAsync(none -> deleteReminderEventForSyncClientConfigIfNeeded(configurationToDelete), executor)
                        .thenApply(none -> null)
                , executor);
    }

    /**
     * Loads the stored configuration, rejects a stale version, merges the request into it,
     * validates it, adjusts the reminder, persists and audits an UPDATE with the pre-update state
     * as the previous value.
     */
    @Override
    public CompletableFuture<SyncClientConfiguration> update(@Valid SyncClientConfiguration syncClientConfiguration) {
        logger.info("Updating syncClientConfiguration for client: {}", syncClientConfiguration.getClientId());

        return get(syncClientConfiguration.getTenantId(), syncClientConfiguration.getClientId())
                .thenApplyAsync(configurationOptional -> configurationOptional
                        .orElseThrow(() -> SyncClientConfigurationNotFoundException.withClientId(syncClientConfiguration.getClientId())),
                        executor)
                .thenComposeAsync(fetchedConfiguration -> {
                    // Throws inside the stage, so an OptimisticLockingException fails the returned
                    // future before anything is changed.
                    checkForStaleVersion(syncClientConfiguration, fetchedConfiguration);
                    // The copy is taken before fill so initialConfig keeps the stored values; it
                    // drives both the reminder decision and the rollback, and is the "before"
                    // state in the audit.
                    SyncClientConfiguration initialConfig = fetchedConfiguration.copy(entityFactory);
                    // Directory filtering and domain validation run on the merged result, so ids
                    // and domain that the request leaves out are checked as they stand in the
                    // stored record.
                    return filterDirectoryIds(fetchedConfiguration.fill(syncClientConfiguration))
                            .thenComposeAsync(this::validateDefaultDomain, executor)
                            .thenComposeAsync(validatedSyncClientConfig ->
                                    handleReminderEventActionsForSyncClientUpdate(initialConfig, validatedSyncClientConfig), executor)
                            .thenComposeAsync(validatedSyncClientConfig -> clientConfigurationDataService.update(validatedSyncClientConfig)
                                    .handleAsync((savedSyncClient, exception) -> {
                                        if (exception != null) {
                                            Throwable cause = ExceptionUtils.cleanseTop(exception);
                                            logger.debug("Exception occurred while trying to update SyncClientToken {}.",
                                                            syncClientConfiguration.getClientId(), cause);

                                            // The arguments go in original-then-attempted order;
                                            // the rollback method swaps them itself to reverse the
                                            // reminder action taken just before.
                                            return rollbackReminderEventChangesForUpdateAndFail(initialConfig,
                                                    syncClientConfiguration, cause);
                                        }

                                        return CompletableFuture.completedFuture(savedSyncClient);
                                    }, executor), executor)
                            .thenCompose(Function.identity())
                            .thenComposeAsync(updatedConfig -> auditService.auditSyncClientConfiguration(updatedConfig,
                                    Optional.of(initialConfig), Audit.Type.UPDATE)
                                    .thenApply(none -> updatedConfig), executor);
                }, executor);
    }

    /**
     * Returns the data service result unchanged, only moving the continuation onto the executor.
     */
    @Override
    public CompletableFuture<Optional<SyncClientConfiguration>> get(String tenantId, String clientId) {
        logger.debug("Fetching syncClientConfiguration by clientId: {}", clientId);

        return clientConfigurationDataService.get(tenantId, clientId)
                .thenApplyAsync(Function.identity(), executor);
    }

    @Override
    public CompletableFuture<List<SyncClientConfiguration>> getAll(String tenantId) {
        logger.debug("Fetching all syncClientConfigurations");

        return clientConfigurationDataService.getAll(tenantId)
                .thenApplyAsync(Function.identity(), executor);
    }
    /**
     * Returns an empty Optional when no client id is given or when no configuration of the tenant
     * has that client id; otherwise returns that configuration's directory ids as a list.
     */
    @Override
    public CompletableFuture<Optional<List<UUID>>> getAllDirectoryUuids(String tenantId, Optional<String> clientIdOpt) {
        if (!clientIdOpt.isPresent()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        logger.debug("Fetching all directory UUIDs for the client with id {}", clientIdOpt.get());
        // All configurations of the tenant are loaded and scanned in memory; with duplicate client
        // ids only the first one in the returned list counts.
        return clientConfigurationDataService.getAll(tenantId)
                .thenApply(syncClientConfigurations -> syncClientConfigurations.stream()
                        .filter(syncClientConfiguration ->
                                Objects.equals(syncClientConfiguration.getClientId(), clientIdOpt.get()))
                        .findFirst()
                        .map(config -> {
                            Set<UUID> directorySet = config.getDirectoryIds();
                            // A configuration with null directory ids maps to an empty list rather
                            // than an empty Optional, so callers can tell "no ids" from "no
                            // client".
                            if (directorySet == null) {
                                return Collections.<UUID>emptySet();
                            } else {
                                return directorySet;
                            }
                        })
                        .map(ArrayList::new)
                );
    }

    /**
     * Ids passed in the config may not belong to an existing directory.
     * The directories of the tenant are fetched and only valid ids are kept in the sync client configuration.
     *
     * @param configuration Client configuration to be saved/updated
     * @return CompletableFuture of config with filtered directory ids
     */
    private CompletableFuture<SyncClientConfiguration> filterDirectoryIds(SyncClientConfiguration configuration) {
        // A null or empty id set skips the directory lookup, and the configuration is passed on
        // unchanged.
        if (CollectionUtils.isEmpty(configuration.getDirectoryIds())) {
            return completedFuture(configuration);
        }
        return directoryService.getAll(configuration.getTenantId(), false)
                .thenCompose((List<Directory> directories) -> {
                    // Collected into a set so each membership test on a configured id is a hash
                    // lookup.
                    Set<UUID> fetchedDirectories = directories
                            .stream()
                            .map(Directory::getId)
                            .collect(Collectors.toSet());

                    //subtract fetched ids from all configuration directories to know which ids do not exist
                    Set<UUID> nonExistentDirectories = configuration.getDirectoryIds()
                            .stream()
                            .filter(id -> !fetchedDirectories.contains(id))
                            .collect(Collectors.toSet());
                    if (!nonExistentDirectories.isEmpty()) {
                        logger.info("Non-existent directories {} are not saved/updated", nonExistentDirectories);
                    }
                    /* Configuration may contain ids that are not present in DB. Keep only the ids that exist
                     */
                    configuration.setDirectoryIds(SetUtils.intersection(configuration.getDirectoryIds(),
                            fetchedDirectories));
                    // Example: configured ids {a, b, c} and tenant directories {a, c, d} keep {a,
                    // c} and log {b}; configured {b} alone leaves an empty set, and the throw
                    // inside thenCompose fails the returned future.
                    if (configuration.getDirectoryIds().isEmpty()) {
                        logger.warn("All directories passed in sync client are invalid");
                        throw SyncClientConfigurationInvalidStateException.withAllInvalidDirectories();
                    } else {
                        return completedFuture(configuration);
                    }
                });
    }

    /**
     * A request without a version skips the check, so the update goes ahead against whatever
     * version is stored; with a version, it must equal the stored one.
     */
    private SyncClientConfiguration checkForStaleVersion(SyncClientConfiguration configuration, SyncClientConfiguration fetchedConfiguration) {
        // fetchedConfiguration.getVersion() is called without a null check, so the stored record
        // is expected to carry a version whenever the request does.
        if (configuration.getVersion() != null && !fetchedConfiguration.getVersion().equals(configuration.getVersion())) {
            logger.warn("Cannot modify provided syncClientConfiguration when update version {} not match the existing version {}",
                    configuration.getVersion(), fetchedConfiguration.getVersion());
            throw new OptimisticLockingException("Version of configuration is not the same.");
        }
        return fetchedConfiguration;
    }

    /**
     * Checks that the default domain names a directory of the tenant, matched case-insensitively,
     * and that this directory is among the configuration's directory ids when any are set.
     */
    private CompletableFuture<SyncClientConfiguration> validateDefaultDomain(SyncClientConfiguration configuration) {
        String defaultDomain = configuration.getDefaultDomain();
        // A null or empty default domain needs no directory, so the configuration is accepted as
        // is.
        if (StringUtils.isEmpty(defaultDomain)) {
            return completedFuture(configuration);
        }
        String tenantId = configuration.getTenantId();
        return directoryService.findDirectoryByDomainNameIgnoreCase(tenantId, defaultDomain)
                .thenApply(defaultDomainDirectoryOptional -> defaultDomainDirectoryOptional
                        .orElseThrow(() -> {
                            logger.warn("The directory of default domain: {} configured in syncClientConfiguration is not found",
                                    defaultDomain);
                            return SyncClientConfigurationInvalidStateException.withDefaultDomainNotFoundForTenant();
                        }))
                .thenComposeAsync(defaultDomainDirectory -> {
                    Set<UUID> configurationDirectoriesIds = configuration.getDirectoryIds();
                    // An empty id set puts no limit on the default domain's directory; example:
                    // ids {a, c} with the domain found in directory d fail with
                    // withDefaultDomainNotPartOfDirectoriesSet.
                    if (!CollectionUtils.isEmpty(configurationDirectoriesIds) &&
                            !configurationDirectoriesIds.contains(defaultDomainDirectory.getId())) {
                        logger.warn("Default domain: {} configured in syncClientConfiguration does not belong to configured directories",
                                defaultDomain);
                        return failed(SyncClientConfigurationInvalidStateException
                                .withDefaultDomainNotPartOfDirectoriesSet());
                    }
                    return completedFuture(configuration);
                }, executor);
    }

    /**
     * Picks the reminder action from the old and new expiry: both set means update, only the new
     * one set means create, and a new null expiry means delete, which does nothing when the old
     * one was null too.
     */
    private CompletableFuture<SyncClientConfiguration> handleReminderEventActionsForSyncClientUpdate(SyncClientConfiguration initialSyncClientConfig,
                                                                             SyncClientConfiguration syncClientConfigForUpdate) {
        if (syncClientConfigForUpdate.getAccessTokenExpiry() != null) {
            return initialSyncClientConfig.getAccessTokenExpiry() != null ?
                    updateReminderEventForSyncClientConfig(syncClientConfigForUpdate) :
                    createReminderEventForSyncClientConfig(syncClientConfigForUpdate);

        } else {
            // no expiry any more: delete the reminder event if the initial config had one
            return deleteReminderEventForSyncClientConfigIfNeeded(initialSyncClientConfig)
                    .thenApply(ignored -> syncClientConfigForUpdate);
        }
    }

    /**
     * Rollback any changes done to the reminder service which correspond to the pending database rollback.
     * If there is an error during the rollback process, any exceptions are caught and logged.
     */
    private CompletableFuture<SyncClientConfiguration> rollbackReminderEventChangesForUpdateAndFail(SyncClientConfiguration initialSyncClientConfig,
                                                                    SyncClientConfiguration attemptedSyncClientModification,
                                                                    Throwable syncClientModificationFailure) {
        // The reminder step's own failure is logged and replaced, so the returned future always
        // fails with syncClientModificationFailure.
        logger.info("Rolling back reminder event changes for attempted sync client update for clientId: {}",
                attemptedSyncClientModification.getClientId());

        //Mind that the order of params in the handle method is intended - we need to "reverse" the original update operation
        return handleReminderEventActionsForSyncClientUpdate(attemptedSyncClientModification, initialSyncClientConfig)
                    .exceptionally(e -> {
                        logger.error("Failed to rollback reminder event changes for sync client {}",
                                attemptedSyncClientModification.getClientId(), e);
                        return attemptedSyncClientModification;
                    })
                    .thenComposeAsync(none -> CompletableFutures.failed(syncClientModificationFailure), executor);
    }

    /**
     * Returns the same configuration so the method can sit in a composition chain; the reminder
     * fires at the configuration's access token expiry.
     */
    private CompletableFuture<SyncClientConfiguration> createReminderEventForSyncClientConfig(SyncClientConfiguration configToCreate) {
        if (isRemindersDisabled) {
            logger.debug("Reminders disabled, not creating reminder event for sync client {}", configToCreate.getClientId());
            return completedFuture(configToCreate);
        }

        logger.info("Creating reminder event for sync client {}", configToCreate.getClientId());
        return reminderService.createReminderEvent(constructReminderEventKeyForSyncClient(configToCreate),
                configToCreate.getAccessTokenExpiry())
                .thenApplyAsync(none -> configToCreate, executor);
    }

    /**
     * Moves the existing reminder for this tenant and client to the configuration's current access
     * token expiry.
     */
    private CompletableFuture<SyncClientConfiguration> updateReminderEventForSyncClientConfig(SyncClientConfiguration configToUpdate) {
        if (isRemindersDisabled) {
            logger.debug("Reminders disabled, not updating reminder event for sync client {}", configToUpdate.getClientId());
            return completedFuture(configToUpdate);
        }

        logger.info("Updating reminder event for sync client {}", configToUpdate.getClientId());
        return reminderService.updateReminderEvent(constructReminderEventKeyForSyncClient(configToUpdate),
                configToUpdate.getAccessTokenExpiry())
                .thenApplyAsync(none -> configToUpdate, executor);
    }


    //Failures cleaning up externally created reminders are tolerated
    private CompletableFuture<SyncClientConfiguration> deleteReminderEventForSyncClientConfigIfNeededAndFail(SyncClientConfiguration configToDelete,
                                                                              Throwable failureCause) {
        // Any reminder delete error has already been swallowed, so the returned future fails with
        // failureCause only.
        logger.info("Rolling back reminder event changes for attempted sync client create for clientId: {}",
                configToDelete.getClientId());
        return deleteReminderEventForSyncClientConfigIfNeeded(configToDelete)
                .thenComposeAsync(none -> failed(failureCause), executor);
    }

    /**
     * Completes with the configuration unchanged when reminders are disabled or no expiry is set,
     * since then no reminder event was made for it.
     */
    private CompletableFuture<SyncClientConfiguration> deleteReminderEventForSyncClientConfigIfNeeded(SyncClientConfiguration configToDelete) {
        if (isRemindersDisabled) {
            logger.debug("Reminders disabled, not deleting reminder event for sync client {}", configToDelete.getClientId());
            return completedFuture(configToDelete);
        }

        if (configToDelete.getAccessTokenExpiry() == null) {
            logger.info("Expiry is null, skipping reminder event deletion for sync client {}", configToDelete.getClientId());
            return completedFuture(configToDelete);
        }

        logger.info("Deleting reminder event for sync client {}", configToDelete.getClientId());
        // exceptionally comes after thenApplyAsync, so it catches a failed delete and replaces it
        // with the configuration, logging only a warning; callers never see the reminder error.
        return reminderService.deleteReminderEvent(constructReminderEventKeyForSyncClient(configToDelete))
                .thenApplyAsync(none -> configToDelete, executor)
                .exceptionally(e -> {
                    logger.warn("Failed to delete reminder event for sync client {}", configToDelete.getClientId());
                    return configToDelete;
                });
    }

    /**
     * The key is a fixed namespace plus tenant and client id, so create, update and delete for the
     * same client all address one reminder event.
     */
    private ReminderEventKey constructReminderEventKeyForSyncClient(SyncClientConfiguration syncClientConfig) {
        return new ReminderEventKey("usergroup-sync-client", syncClientConfig.getTenantId(),
                syncClientConfig.getClientId());
    }

    @VisibleForTesting
    protected void setIsRemindersDisabled(boolean remindersDisabled) {
        this.isRemindersDisabled = remindersDisabled;
    }
}
