/*
 * Brokers directory and sync client operations across the directory, sync client configuration,
 * OAuth 2 client, access token and identity provider services, running most stages on the injected
 * executor. Configuring a directory gives its sync client a generated client id, validates the
 * directory, creates an internal OAuth 2 client, then saves the directory with its configuration,
 * deleting that client again if the save fails. Deleting runs the other way: OAuth 2 clients and
 * configurations bound only to the directory go first, then the directory, then its id is stripped
 * from identity providers. Credential generation finds the directory's single sync client
 * configuration, gives its OAuth 2 client a new secret and optional TTL, and returns either that
 * secret or a fresh access token. It then records the choice back on the configuration.
 */
package com.vmware.vidm.usergroup.service.broker;

import com.vmware.horizon.random.SecureRandomUtils;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.auth.token.OAuth2TokenMedia;
import com.vmware.vidm.accesscontrol.db.entity.OAuth2ClientDb;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.DelayedExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.broker.BrokerSyncClientConfiguration;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.DirectoryType;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;
import com.vmware.vidm.usergroup.model.exceptions.acs.InvalidOAuth2TokenMediaException;
import com.vmware.vidm.usergroup.model.exceptions.broker.BrokerDirectoryPersistenceException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.directory.InvalidDirectoryException;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationMoreThanOneFoundException;
import com.vmware.vidm.usergroup.model.exceptions.syncclientconfiguration.SyncClientConfigurationNotFoundException;
import com.vmware.vidm.usergroup.service.DirectoryService;
import com.vmware.vidm.usergroup.service.DirectoryValidationService;
import com.vmware.vidm.usergroup.service.SyncClientConfigurationService;
import com.vmware.vidm.usergroup.service.SyncClientConfigurationValidationService;
import com.vmware.vidm.usergroup.service.operations.AccessTokenInternalOperations;
import com.vmware.vidm.usergroup.util.ExceptionLoggingUtils;

import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nullable;
import jakarta.validation.Valid;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * This class acts as a Broker Service for Directory service.
 */
@Service
@ParametersAreNonnullByDefault
@Validated
public class BrokerDirectoryServiceImpl implements BrokerDirectoryService, BrokerSyncClientConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(BrokerDirectoryServiceImpl.class);

    /**
     * Service name handed to ExceptionLoggingUtils when an OAuth 2 client lookup, update, delete
     * or token request fails.
     */
    private static final String ACS_SERVICE = "acs";
    /**
     * Rule set id attached to each OAuth 2 client created here, parsed once into the
     * single-element list below.
     */
    private static final String USER_GROUP_PUSH_ADMIN_RULE_SET_ID = "00000000-0000-0000-0000-300000000000";

    /**
     * Length of the random alphanumeric client id; the generated id consists of exactly these 32
     * characters and nothing else.
     */
    private static final int BROKER_SYNC_CLIENT_ID_SUFFIX_LENGTH = 32;
    private static final String BROKER_SYNC_CLIENT_SCOPES = "admin";
    /**
     * Used both as the grant type stored on created clients and as the grant type when requesting
     * a token for them.
     */
    private static final String BROKER_SYNC_CLIENT_AUTH_GRANT_TYPES = "client_credentials";
    private static final List<UUID> BROKER_SYNC_CLIENT_RULE_SET_IDS = Collections.singletonList(UUID.fromString(USER_GROUP_PUSH_ADMIN_RULE_SET_ID));
    /**
     * New sync client configurations start with token generation off, so until credentials are
     * requested with generateToken true, callers receive a client secret rather than a token.
     */
    private static final boolean BROKER_SYNC_CLIENT_DEFAULT_GENERATE_TOKEN = false;
    /**
     * Access token TTL for new clients, in minutes: toOAuth2InternalClient converts it to seconds
     * before storing, and createOAuth2Client converts the stored value back to minutes on the
     * returned client.
     */
    private static final int BROKER_SYNC_CLIENT_TOKEN_TTL = 262_800;
    private static final int BROKER_SYNC_CLIENT_SECRET_LENGTH = 32;
    /**
     * Service name reported when updating identity providers during directory deletion fails.
     */
    private static final String FEDERATION_SERVICE = "federation";

    private final OAuth2ClientService oAuth2ClientService;
    private final AccessTokenInternalOperations accessTokenInternalOperations;
    private final DirectoryService directoryService;
    private final DirectoryValidationService directoryValidationService;
    private final SyncClientConfigurationValidationService syncClientConfigurationValidationService;
    private final SyncClientConfigurationService syncClientConfigurationService;
    private final IdentityProviderService identityProviderService;
    /**
     * Executor for the async stages; plain thenApply and thenCompose stages are not moved onto it
     * and run wherever the previous stage completed.
     */
    private final ContextPassingExecutor executor;

    /**
     * Spring injects every collaborator; the executor is the bean qualified as the business
     * operations executor.
     */
    @Autowired
    public BrokerDirectoryServiceImpl(OAuth2ClientService oAuth2ClientService,
                                      AccessTokenInternalOperations accessTokenInternalOperations,
                                      DirectoryService directoryService,
                                      DirectoryValidationService directoryValidationService,
                                      SyncClientConfigurationValidationService syncClientConfigurationValidationService,
                                      SyncClientConfigurationService syncClientConfigurationService,
                                      IdentityProviderService identityProviderService,
                                      @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        this.oAuth2ClientService = oAuth2ClientService;
        this.accessTokenInternalOperations = accessTokenInternalOperations;
        this.directoryService = directoryService;
        this.directoryValidationService = directoryValidationService;
        this.syncClientConfigurationValidationService = syncClientConfigurationValidationService;
        this.syncClientConfigurationService = syncClientConfigurationService;
        this.identityProviderService = identityProviderService;
        this.executor = executor;
    }

    /**
     * The save's own failure is caught and turned into an empty Optional, so the following stage
     * can tell a failed save from a successful one and still delete the OAuth 2 client it created.
     * A validation failure ends the chain before any client is created.
     */
    @Override
    public CompletableFuture<BrokerDirectory> configureDirectory(@Valid final BrokerDirectory brokerDirectory) {

        // supplyAsync moves field generation off the caller's thread; a failure in any stage
        // before the save, including client creation, skips all later stages, so no rollback runs
        // for it.
        return CompletableFuture
                .supplyAsync(() -> generateAndSetBrokerDirectoryMissingFields(brokerDirectory), executor)
                .thenApply(brokerDirectoryWithMissingFields -> {
                    log.info("Started configuring BrokerDirectory with name: {}.", brokerDirectoryWithMissingFields.getDirectory().getName());
                    return brokerDirectoryWithMissingFields;
                })
                .thenCompose(this::validateBrokerDirectory)
                .thenComposeAsync(ignored -> createOAuth2Client(brokerDirectory), executor)
                .thenComposeAsync(brokerDirectoryForSaving -> directoryService.save(
                                brokerDirectoryForSaving.getDirectory(),
                                Optional.ofNullable(brokerDirectoryForSaving.getSyncClientConfiguration())
                        )
                                .thenApply(savedDirectory -> Optional.of(brokerDirectoryForSaving.withDirectory(savedDirectory)))
                                .exceptionally(saveExceptionCause -> {
                                    var causeCleansed = ExceptionUtils.cleanseTop(saveExceptionCause);
                                    log.error("Exception occurred while trying to create Broker Directory with name {}.",
                                            brokerDirectory.getDirectory().getName(), causeCleansed);
                                    // The empty Optional marks the failed save and triggers the
                                    // rollback below; the save's cause is only logged here, not
                                    // passed on.
                                    return Optional.empty();
                                }),
                        executor)
                // on a failed save, roll back the created OAuth 2 client and fail the configuration
                .thenComposeAsync(savedBrokerDirectoryOpt -> savedBrokerDirectoryOpt
                                .map(CompletableFuture::completedFuture)
                                .orElseGet(() -> deleteOAuthClient(
                                        brokerDirectory.getSyncClientConfiguration(),
                                        brokerDirectory.getDirectory().getTenantId())
                                        .handle((deleteResponse, deleteExceptionCause) -> handleOAuth2ClientRollback())),
                        executor
                );
    }

    /**
     * Loads the directory, failing with DirectoryNotFoundException if absent, then attaches its
     * sync client configuration unless the directory is JIT; a non-JIT directory with zero or
     * several matching configurations fails the result.
     */
    @Override
    public CompletableFuture<BrokerDirectory> get(final String tenantId,
                                                  final UUID directoryId) {
        log.info("Fetching broker directory by id: {}", directoryId);
        return getBrokerDirectory(tenantId, directoryId)
                .thenComposeAsync(this::setBrokerSyncClientConfiguration, executor);
    }

    /**
     * Returns only the Directory, without any sync client configuration lookup.
     */
    @Override
    public CompletableFuture<Directory> getByInternalId(final String tenantId,
                                                        final Integer directoryInternalId) {
        log.info("Fetching directory by internal id: {}", directoryInternalId);
        return getDirectoryByInternalId(tenantId, directoryInternalId);
    }

    /**
     * Same as get but keyed by the internal integer id; the empty BrokerDirectory is created up
     * front and filled by withDirectory.
     */
    @Override
    public CompletableFuture<BrokerDirectory> getBrokerDirectoryByInternalId(final String tenantId,
                                                                             final Integer directoryInternalId) {
        log.info("Fetching broker directory by directory internal id: {}", directoryInternalId);
        final BrokerDirectory brokerDirectory = new BrokerDirectory();
        return getDirectoryByInternalId(tenantId, directoryInternalId)
                .thenApply(brokerDirectory::withDirectory)
                .thenComposeAsync(this::setBrokerSyncClientConfiguration, executor);
    }

    /**
     * Pure delegation; no existence check is made here, so the result is whatever the directory
     * service returns.
     */
    @Override
    public CompletableFuture<List<Integer>> getByTenantIdAndDirectoryIds(String tenantId,
                                                                         List<UUID> directoryIds) {
        log.info("Fetching broker directory internal ids by tenant id: {} and list of directoryIds", tenantId);
        return directoryService.getByTenantIdAndDirectoryIds(tenantId, directoryIds);
    }

    /**
     * Reads the current broker directory with its sync client configuration, merges the request's
     * non-empty fields into it, then persists through directoryService.update and returns the
     * merged object with the directory the update produced. For a non-JIT directory without
     * exactly one sync client configuration the read fails and nothing is updated.
     */
    @Override
    public CompletableFuture<BrokerDirectory> update(final String tenantId,
                                                     final UUID directoryId,
                                                     @Valid final BrokerDirectory brokerDirectory) {
        log.info("Updating broker directory by id: {}", directoryId);
        return getBrokerDirectory(tenantId, directoryId)
                .thenComposeAsync(this::setBrokerSyncClientConfiguration, executor)
                .thenApply(existingBrokerDirectory -> updateBrokerDirectoryFields(existingBrokerDirectory, brokerDirectory))
                .thenComposeAsync(updatedBrokerDirectory -> directoryService
                                .update(
                                        updatedBrokerDirectory.getDirectory(),
                                        Optional.ofNullable(updatedBrokerDirectory.getSyncClientConfiguration()))
                                .thenApply(updatedBrokerDirectory::withDirectory),
                        executor
                );
    }

    /**
     * Defaults ignoreAsyncOperations to false.
     */
    @Override
    public CompletableFuture<String> delete(String tenantId,
                                            UUID directoryId) {
        return delete(tenantId, directoryId, false);
    }

    /**
     * Order matters: OAuth 2 clients and their configurations are removed first, then the
     * directory, then identity provider associations; a failure in an earlier step skips the later
     * ones. The returned string is the task id from the directory delete, passed through once
     * associations are removed.
     */
    @Override
    public CompletableFuture<String> delete(final String tenantId,
                                            final UUID directoryId,
                                            final boolean ignoreAsyncOperations) {
        log.info("Deleting broker directory by id: {}, with ignoreAsyncOperations as {}", directoryId, ignoreAsyncOperations);
        return deleteOauthClients(tenantId, directoryId)
                .thenCompose(ignored -> directoryService.delete(tenantId, directoryId, ignoreAsyncOperations))
                .thenCompose(taskId -> removeDirectoryAssociations(tenantId, directoryId)
                        .thenApply(ignored -> taskId));
    }

    /**
     * Resolves the directory's single sync client configuration before touching any OAuth 2
     * client; zero or several matching configurations fail the result with nothing changed.
     */
    @Override
    public CompletableFuture<BrokerSyncClientConfiguration> generateCredentialsForSyncClient(final RoutingContext routingContext,
                                                                                             final String tenantId,
                                                                                             final UUID directoryId,
                                                                                             @Valid final BrokerSyncClientConfiguration
                                                                                                     brokerSyncClientConfiguration) {
        log.info("Broker generating token/secret for a sync client with directory id: {}, generateToken={}",
                directoryId,
                brokerSyncClientConfiguration == null ? "none" : brokerSyncClientConfiguration.isGenerateToken());
        return getSyncClientConfiguration(tenantId, directoryId)
                .thenComposeAsync(syncClientConfiguration -> generateCredentialsForExistingSyncClientConfiguration(
                        routingContext,
                        tenantId,
                        syncClientConfiguration,
                        brokerSyncClientConfiguration)
                , executor);
    }

    /**
     * Reports the current settings of the directory's sync client, including the OAuth 2 client's
     * TTL, without changing any credentials.
     */
    @Override
    public CompletableFuture<BrokerSyncClientConfiguration> getSyncClient(final String tenantId,
                                                                          final UUID directoryId) {
        return getSyncClientConfiguration(tenantId, directoryId)
                .thenCompose(this::populateBrokerSyncClientConfiguration);
    }

    /**
     * Builds the response from the stored configuration plus the OAuth 2 client's TTL, which the
     * client holds in seconds and is reported in minutes.
     */
    private CompletableFuture<BrokerSyncClientConfiguration> populateBrokerSyncClientConfiguration(
            final SyncClientConfiguration syncClientConfiguration) {
        String clientId = syncClientConfiguration.getClientId();

        // With token generation off, the expiry is cleared on the passed configuration object so
        // no leftover token expiry is reported.
        if(!syncClientConfiguration.isGenerateToken()) {
            syncClientConfiguration.setAccessTokenExpiry(null);
        }

        return getOAuth2Client(syncClientConfiguration.getTenantId(), clientId)
                .thenApply(oAuth2InternalClientMedia -> new BrokerSyncClientConfiguration()
                        .withClientId(syncClientConfiguration.getClientId())
                        .withGenerateToken(syncClientConfiguration.isGenerateToken())
                        .withAccessTokenExpiry(syncClientConfiguration.getAccessTokenExpiry())
                        .withTokenTtl(OAuth2Util.convertSecondsToMinutes(oAuth2InternalClientMedia.getAccessTokenTTL())));
    }

    /**
     * Gives a supplied sync client configuration a fresh random client id and token generation
     * off, replacing whatever the request carried; with no configuration the directory gets none,
     * and no OAuth 2 client is created later.
     */
    private BrokerDirectory generateAndSetBrokerDirectoryMissingFields(final BrokerDirectory brokerDirectory) {

        SyncClientConfiguration syncClientConfiguration = null;
        if (brokerDirectory.getSyncClientConfiguration() != null) {
            syncClientConfiguration = brokerDirectory.getSyncClientConfiguration()
                    .withClientId(generateClientId())
                    .withGenerateToken(BROKER_SYNC_CLIENT_DEFAULT_GENERATE_TOKEN);
        }

        return brokerDirectory
                .withDirectory(brokerDirectory.getDirectory())
                .withSyncClientConfiguration(syncClientConfiguration);
    }

    /**
     * Merges update fields into the current broker directory in place: an empty name, an empty
     * domain list or a null value leaves the current value. Example: a request with name HR and no
     * domains renames the directory and keeps its domains.
     */
    private BrokerDirectory updateBrokerDirectoryFields(final BrokerDirectory currentBrokerDirectory,
                                                        final BrokerDirectory updatedBrokerDirectory) {
        final Directory newDirectory = updatedBrokerDirectory.getDirectory();
        if (StringUtils.isNotEmpty(newDirectory.getName())) {
            currentBrokerDirectory.getDirectory().setName(newDirectory.getName());
        }

        if (!CollectionUtils.isEmpty(newDirectory.getDomains())) {
            currentBrokerDirectory.getDirectory().setDomains(newDirectory.getDomains());
        }

        if (newDirectory.getSource() != null) {
            currentBrokerDirectory.getDirectory().setSource(newDirectory.getSource());
        }
        // Pre-provisioned groups can only be switched on here; false or null in the request leaves
        // the current setting as it is.
        if (newDirectory.isPreProvisionedGroupsEnabled() != null && newDirectory.isPreProvisionedGroupsEnabled()) {
            currentBrokerDirectory.getDirectory().setPreProvisionedGroupsEnabled(true);
        }
        if (newDirectory.getPreProvisionedGroups() != null) {
            currentBrokerDirectory.getDirectory().setPreProvisionedGroups(newDirectory.getPreProvisionedGroups());
        }
        SyncClientConfiguration newSyncClientConfiguration = updatedBrokerDirectory.getSyncClientConfiguration();
        // The default domain is copied only when both the request and the loaded directory carry a
        // sync client configuration, which setBrokerSyncClientConfiguration never attaches for JIT
        // directories.
        if (newSyncClientConfiguration != null && newSyncClientConfiguration.getDefaultDomain() != null && currentBrokerDirectory.getSyncClientConfiguration()!=null) {
            currentBrokerDirectory.getSyncClientConfiguration().setDefaultDomain(newSyncClientConfiguration.getDefaultDomain());
        }

        return currentBrokerDirectory;
    }

    /**
     * For each configuration bound only to this directory, deletes its OAuth 2 client and then the
     * configuration itself; the chains for different configurations are started together and
     * joined through CompletableFutures.allOf.
     */
    private CompletableFuture<Void> deleteOauthClients(final String tenantId,
                                                       final UUID directoryId) {
        return syncClientConfigurationService
                .getAll(tenantId)
                .thenApply(syncClientConfigurations -> filterSyncClientConfigurationForDeletion(
                        syncClientConfigurations,
                        directoryId))
                .thenCompose(syncClientConfigurationsForDeletion -> CompletableFutures.allOf(
                        syncClientConfigurationsForDeletion.stream()
                                .map(syncClientConfigurationForDeletion ->
                                        deleteOAuthClient(syncClientConfigurationForDeletion, tenantId)
                                                .thenCompose(response ->
                                                        syncClientConfigurationService
                                                                .delete(tenantId, syncClientConfigurationForDeletion.getClientId()))
                                ).collect(Collectors.toList()))
                )
                .thenCompose(response -> CompletableFutures.COMPLETED_VOID_FUTURE);
    }

    // only configurations bound to this single directory are removed
    private Set<SyncClientConfiguration> filterSyncClientConfigurationForDeletion(
            final List<SyncClientConfiguration> syncClientConfigurations,
            final UUID directoryId) {
        // Example: when directory A is deleted, a configuration for [A] is selected, one for [A,
        // B] stays in place for B, and one with null directory ids is skipped.
        return syncClientConfigurations
                .stream()
                .filter(syncClientConfiguration -> Objects.nonNull(syncClientConfiguration.getDirectoryIds()))
                .filter(syncClientConfiguration -> syncClientConfiguration.getDirectoryIds().contains(directoryId))
                .filter(syncClientConfiguration -> syncClientConfiguration.getDirectoryIds().size() == 1)
                .collect(Collectors.toSet());
    }

    /**
     * Fails with DirectoryNotFoundException when the directory does not exist; the result carries
     * no sync client configuration yet.
     */
    private CompletableFuture<BrokerDirectory> getBrokerDirectory(final String tenantId, final UUID directoryId) {

        final BrokerDirectory brokerDirectory = new BrokerDirectory();

        return getDirectory(tenantId, directoryId)
                .thenApply(brokerDirectory::withDirectory);
    }

    /**
     * JIT directories are returned without a sync client configuration lookup. Other directories
     * must have an id, or requireNonNull throws, and must match exactly one configuration.
     */
    private CompletableFuture<BrokerDirectory> setBrokerSyncClientConfiguration(
            final BrokerDirectory brokerDirectory) {

        if (brokerDirectory.getDirectory().getType().equals(DirectoryType.JIT)) {
            return CompletableFuture.completedFuture(brokerDirectory);
        }

        final String tenantId = brokerDirectory.getDirectory().getTenantId();
        final UUID directoryId = Objects.requireNonNull(brokerDirectory.getDirectory().getId());

        return getSyncClientConfiguration(tenantId, directoryId)
                .thenApply(brokerDirectory::withSyncClientConfiguration);

    }

    /**
     * A missing type fails at once without calling the validation service. After directory
     * validation passes, a supplied sync client configuration's default domain must appear in the
     * directory's domain list; that check runs inside thenRun, so a throw from it fails the
     * returned future.
     */
    private CompletableFuture<Void> validateBrokerDirectory(final BrokerDirectory brokerDirectory) {
        if (null == brokerDirectory.getDirectory().getType()) {
            return CompletableFutures.failed(
                    new InvalidDirectoryException()
                            .withMissingType());
        }
        return directoryValidationService
                .validateDirectory(brokerDirectory.getDirectory())
                .thenRun(() -> {
                    if (null != brokerDirectory.getSyncClientConfiguration()) {
                        syncClientConfigurationValidationService.validateDefaultDomainIsPresentInDomainList(
                                brokerDirectory.getSyncClientConfiguration(),
                                brokerDirectory.getDirectory().getDomains());
                    }
                });
    }

    /**
     * Reduces the matched set to one configuration: more than one fails with
     * SyncClientConfigurationMoreThanOneFoundException, none fails with
     * SyncClientConfigurationNotFoundException. Called inside thenApply, so the throw fails the
     * future rather than the caller.
     */
    private SyncClientConfiguration validateExactlyOneSyncClientConfiguration(
            final Set<SyncClientConfiguration> syncClientConfigurations,
            final UUID directoryId) {
        if (syncClientConfigurations.size() > 1) {
            log.warn("More than one SyncClientConfigurations are found for directory with id {}",
                    directoryId);
            throw SyncClientConfigurationMoreThanOneFoundException.withDirectoryId(directoryId.toString());
        }
        return syncClientConfigurations.stream()
                .findFirst()
                .orElseThrow(() -> {
                    log.warn("SyncClientConfiguration not found for directory with id {}", directoryId);
                    return SyncClientConfigurationNotFoundException.withDirectoryId(directoryId.toString());
                });
    }

    /**
     * Without a sync client configuration no client is created and the directory passes through
     * unchanged. Otherwise the client uses the generated client id and the default TTL, and the
     * client id returned by the OAuth 2 service is written onto the configuration.
     */
    private CompletableFuture<BrokerDirectory> createOAuth2Client(final BrokerDirectory brokerDirectory) {
        if (null == brokerDirectory.getSyncClientConfiguration()) {
            return CompletableFuture.completedFuture(brokerDirectory);
        }
        return createOAuth2Client(
                brokerDirectory.getDirectory().getTenantId(),
                brokerDirectory.getSyncClientConfiguration().getClientId(),
                BROKER_SYNC_CLIENT_TOKEN_TTL)
                .thenApply(client -> mergeWithOAuth2InternalClientMedia(client, brokerDirectory));
    }

    private CompletableFuture<OAuth2Client> createOAuth2Client(
            final String tenantId,
            final String clientId,
            final int accessTokenTTL) {
        log.info("Creating OAuth 2 client with clientId : {}", clientId);

        OAuth2ClientDb client = toOAuth2InternalClient(clientId, accessTokenTTL);
        client.setTenantId(tenantId);
        return oAuth2ClientService
                .createOAuth2Client(client, false)
                .thenApply(oAuth2Client -> {
                    // The TTL comes back in seconds and is rewritten in minutes on the returned
                    // object, the unit the rest of this class reports.
                    oAuth2Client.setAccessTokenTTL(OAuth2Util.convertSecondsToMinutes(oAuth2Client.getAccessTokenTTL()));
                    return oAuth2Client;
                });
    }

    /**
     * Builds an internal OAuth 2 client whose display name equals its client id, with a new
     * secret, admin scope, client credentials grant and the fixed rule set; the TTL argument is in
     * minutes and is stored in seconds.
     */
    private OAuth2ClientDb toOAuth2InternalClient(
            final String clientId,
            final int accessTokenTTL) {
        OAuth2ClientDb client = new OAuth2ClientDb();
        client.setClientId(clientId);
        client.setDisplayName(clientId);
        client.setSecret(generateClientSecret());
        client.setScopes(BROKER_SYNC_CLIENT_SCOPES);
        client.setGrantTypes(BROKER_SYNC_CLIENT_AUTH_GRANT_TYPES);
        client.setRuleSetIds(BROKER_SYNC_CLIENT_RULE_SET_IDS);
        client.setAccessTokenTTL(OAuth2Util.convertMinutesToSeconds(accessTokenTTL));
        client.setIsInternal(true);

        return client;
    }

    /**
     * Copies the client id returned by the OAuth 2 service onto the sync client configuration, so
     * the saved configuration refers to the stored client.
     */
    private BrokerDirectory mergeWithOAuth2InternalClientMedia(
            final OAuth2Client client,
            final BrokerDirectory brokerDirectory) {
        brokerDirectory.getSyncClientConfiguration().withClientId(client.getClientId());
        return brokerDirectory;
    }

    /**
     * A null configuration means no client was created, so there is nothing to delete and the
     * future completes with null.
     */
    private CompletableFuture<Void> deleteOAuthClient(
            @Nullable final SyncClientConfiguration syncClientConfiguration,
            final String tenantId) {

        if (null == syncClientConfiguration) {
            return CompletableFuture.completedFuture(null);
        }
        return deleteOAuthClient(tenantId, syncClientConfiguration.getClientId());
    }

    /**
     * Looks the client up by client id, then deletes it. A missing client counts as already
     * deleted and completes normally; any other failure is logged and handed to
     * ExceptionLoggingUtils with the acs service name.
     */
    private CompletableFuture<Void> deleteOAuthClient(final String tenantId,
                                                      final String clientId) {
        log.info("Deleting OAuth 2 client with clientId : {}", clientId);
        return oAuth2ClientService
                .getOAuth2ClientByClientId(tenantId, clientId)
                .thenComposeAsync(oAuth2ClientService::deleteOAuth2Client, executor)
                .exceptionally(cause -> {
                    final Throwable cleansedCause = ExceptionUtils.cleanseTop(cause);
                    if (cleansedCause instanceof OAuth2ClientNotFoundException) {
                        log.info("Oauth 2 client with clientId {} not found for deletion.", clientId);
                    } else {
                        log.warn("Deletion of OAuth 2 client with clientId {} failed.", clientId);
                        return ExceptionLoggingUtils.handleUnexpectedCommunicationException(ACS_SERVICE, cause);
                    }
                    return null;
                });
    }

    /**
     * Unlike the deletion filter, this keeps configurations shared with other directories; the
     * resulting set must then contain exactly one entry.
     */
    private CompletableFuture<SyncClientConfiguration> getSyncClientConfiguration(
            final String tenantId,
            final UUID directoryId) {
        return syncClientConfigurationService
                .getAll(tenantId)
                .thenApply(syncClientConfigurations -> syncClientConfigurations.stream()
                        .filter(syncClientConfiguration -> Objects.nonNull(syncClientConfiguration.getDirectoryIds()))
                        .filter(syncClientConfiguration -> syncClientConfiguration.getDirectoryIds().contains(directoryId))
                        .collect(Collectors.toSet()))
                .thenApply(syncClientConfigurations ->
                        validateExactlyOneSyncClientConfiguration(syncClientConfigurations, directoryId));
    }

    /**
     * The OAuth 2 client first gets a new secret and, if requested, a new TTL; credentials are
     * then produced from the updated client; finally the configuration is saved with the chosen
     * generateToken and the token expiry, which is null when a secret was returned.
     */
    private CompletableFuture<BrokerSyncClientConfiguration> generateCredentialsForExistingSyncClientConfiguration(
            final RoutingContext routingContext,
            final String tenantId,
            final SyncClientConfiguration syncClientConfiguration,
            final BrokerSyncClientConfiguration brokerSyncClientConfiguration) {
        // The request's generateToken wins when set, otherwise the stored setting is reused; it is
        // fixed here so every later stage sees the same value.
        boolean generateToken = Optional.ofNullable(brokerSyncClientConfiguration.isGenerateToken())
                .orElseGet(syncClientConfiguration::isGenerateToken);
        return getOAuth2Client(tenantId, syncClientConfiguration.getClientId())
                .thenComposeAsync(oAuth2InternalClient -> updateTtlAndSecretOnOAuth2Client(
                                tenantId,
                                oAuth2InternalClient,
                                Optional.ofNullable(brokerSyncClientConfiguration.getTokenTtl())),
                        executor
                )
                .thenComposeAsync(oAuth2InternalClient ->
                                generateCredentialsForSyncClientFromOAuth2Client(
                                        routingContext,
                                        tenantId,
                                        generateToken,
                                        oAuth2InternalClient),
                        executor)
                .thenComposeAsync(brokerSyncClientConfigurationResult ->
                                updateSyncClientConfiguration(
                                        syncClientConfiguration,
                                        generateToken,
                                        brokerSyncClientConfigurationResult.getAccessTokenExpiry())
                                        .thenApply(ignored -> brokerSyncClientConfigurationResult),
                        executor
                );

    }

    private CompletableFuture<OAuth2Client> getOAuth2Client(final String tenantId, final String clientId) {
        return oAuth2ClientService
                .getOAuth2Client(tenantId, clientId, false);
    }

    private CompletableFuture<SyncClientConfiguration> updateSyncClientConfiguration(
            final SyncClientConfiguration syncClientConfiguration,
            final boolean generateToken,
            final @Nullable LocalDateTime accessTokenExpiry) {
        return syncClientConfigurationService
                .update(
                        syncClientConfiguration
                                .withGenerateToken(generateToken)
                                .withAccessTokenExpiry(accessTokenExpiry)
                );
    }

    /**
     * Returns either an access token with its expiry or the client secret, never both; the TTL in
     * the response is converted from seconds to minutes. Example: with generateToken false the
     * response carries the client id and the secret just set on the client, and no expiry.
     */
    private CompletableFuture<BrokerSyncClientConfiguration> generateCredentialsForSyncClientFromOAuth2Client(
            final RoutingContext routingContext,
            final String tenantId,
            final boolean generateToken,
            final OAuth2Client client) {
        final String clientId = client.getClientId();
        final String clientSecret = client.getSecret();

        var brokerSyncClientConfiguration = new BrokerSyncClientConfiguration()
                .withGenerateToken(generateToken)
                .withTokenTtl(OAuth2Util.convertSecondsToMinutes(client.getAccessTokenTTL()));

        if (generateToken) {
            log.debug("Delay for one second before generating a new token");
            // The token request is chained after a task run on a DelayedExecutor wrapped around
            // the shared executor, so it starts only after the one-second delay; it uses the
            // secret just set by updateTtlAndSecretOnOAuth2Client.
            return CompletableFuture
                    .runAsync(() -> log.debug("Generating new token"),
                            new DelayedExecutor(1, TimeUnit.SECONDS, executor))
                    .thenCompose(ignored ->
                        getTokenForExistingOAuth2Client(routingContext, tenantId, clientId, clientSecret)
                                .thenApply(oauth2TokenMedia -> brokerSyncClientConfiguration
                                        .withClientId(clientId)
                                        .withAccessToken(oauth2TokenMedia.getAccessToken())
                                        .withAccessTokenExpiry(getAccessTokenExpiry(clientId, oauth2TokenMedia))));
        } else {
            return CompletableFuture.completedFuture(brokerSyncClientConfiguration
                    .withClientId(clientId)
                    .withClientSecret(clientSecret));
        }
    }

    /**
     * Requests a token with the client's own id and secret; failures are handed to
     * ExceptionLoggingUtils with the acs service name.
     */
    private CompletableFuture<OAuth2TokenMedia> getTokenForExistingOAuth2Client(final RoutingContext routingContext,
                                                                                final String tenantId,
                                                                                final String clientId,
                                                                                final String clientSecret) {
            // String.join over a single string yields that string unchanged, so the grant type
            // sent is client_credentials.
            final String grantType = String.join(" ", BROKER_SYNC_CLIENT_AUTH_GRANT_TYPES);
            return accessTokenInternalOperations.getAccessInternalToken(
                    routingContext, tenantId, clientId, clientSecret, grantType)
                .exceptionally((cause) -> ExceptionLoggingUtils.handleUnexpectedCommunicationException(ACS_SERVICE, cause));
    }

    /**
     * Mutates the fetched client: sets the tenant, replaces its secret on every call, and when a
     * TTL is given converts it from minutes to seconds before updating. Without a TTL the client
     * keeps its current TTL.
     */
    private CompletableFuture<OAuth2Client> updateTtlAndSecretOnOAuth2Client(final String tenantId,
                                                                             final OAuth2Client client,
                                                                             final Optional<Integer> tokenTtlOpt) {
        log.info("Updating OAuth 2 client with clientId: {}", client.getClientId());
        client.setTenantId(tenantId);
        client.setSecret(generateClientSecret());
        tokenTtlOpt.ifPresent(tokenTtl -> client.setAccessTokenTTL(OAuth2Util.convertMinutesToSeconds(tokenTtl)));

        return oAuth2ClientService
                .updateOAuth2Client(client, false, false)
                .exceptionally((cause) -> ExceptionLoggingUtils.handleUnexpectedCommunicationException(ACS_SERVICE, cause));
    }

    /**
     * An empty result from the directory service becomes DirectoryNotFoundException, thrown inside
     * thenApply so the future fails.
     */
    private CompletableFuture<Directory> getDirectory(String tenantId, UUID directoryId) {
        return directoryService
                .get(tenantId, directoryId)
                .thenApply(directoryOptional ->
                        directoryOptional.orElseThrow(() -> DirectoryNotFoundException.withId(String.valueOf(directoryId))));
    }

    /**
     * Same as getDirectory, with the internal id in the exception message.
     */
    private CompletableFuture<Directory> getDirectoryByInternalId(String tenantId, Integer directoryId) {
        return directoryService
                .findByInternalId(tenantId, directoryId)
                .thenApply(directoryOptional ->
                        directoryOptional.orElseThrow(() -> DirectoryNotFoundException.withId(String.valueOf(directoryId))));
    }

    /**
     * Converts the token's expiration instant to a LocalDateTime at UTC, so the stored expiry does
     * not depend on the server's time zone. A null expiration is logged and fails with
     * InvalidOAuth2TokenMediaException.
     */
    private LocalDateTime getAccessTokenExpiry(final String clientId, final OAuth2TokenMedia oauth2TokenMedia) {
        return Optional.ofNullable(oauth2TokenMedia.getExpiration())
                .map(expiration -> expiration
                        .toInstant()
                        .atZone(ZoneOffset.UTC)
                        .toLocalDateTime())
                .orElseGet(() -> {
                    log.warn("Access token's expiration is null while generating token for Sync Client with client id: {}", clientId);
                    throw new InvalidOAuth2TokenMediaException();
                });
    }

    /**
     * The whole client id is the random alphanumeric string from RandomStringUtils, with no fixed
     * part.
     */
    private String generateClientId() {
        return RandomStringUtils.randomAlphanumeric(BROKER_SYNC_CLIENT_ID_SUFFIX_LENGTH);
    }

    /**
     * Secrets come from SecureRandomUtils at the configured length.
     */
    private String generateClientSecret() {
        return SecureRandomUtils.generateSecurityToken(BROKER_SYNC_CLIENT_SECRET_LENGTH);
    }

    /**
     * Always throws; used as the result of the rollback's handle stage, so the configuration
     * future fails with BrokerDirectoryPersistenceException whether or not the OAuth 2 client
     * deletion succeeded.
     */
    private BrokerDirectory handleOAuth2ClientRollback() {
        throw new BrokerDirectoryPersistenceException();
    }

    /**
     * Loads identity providers, keeps those that list the directory, strips its id from each and
     * updates them together. Failures at any step are handed to ExceptionLoggingUtils with the
     * federation service name.
     */
    private CompletableFuture<Void> removeDirectoryAssociations(final String tenantId, final UUID directoryId) {
        return identityProviderService.getIdentityProviders(tenantId, true, true)
                .thenApply(identityProviderList -> getIdpsAssociatedToDirectory(identityProviderList, directoryId))
                .thenApply(idps -> removeDirectoryInIdps(idps, directoryId))
                .thenCompose(idpsToPatch -> CompletableFutures.allOf(
                        idpsToPatch.stream()
                                .map(identityProviderService::updateIdentityProvider)
                                .collect(Collectors.toList()))
                        )
                .thenCompose(response -> CompletableFutures.COMPLETED_VOID_FUTURE)
                .exceptionally(cause -> ExceptionLoggingUtils.handleUnexpectedCommunicationException(FEDERATION_SERVICE, cause));
    }

    private List<IdentityProvider> getIdpsAssociatedToDirectory(final List<IdentityProvider> identityProviderList,
                                                                final UUID directoryId) {
        // An empty list returns early; providers with null or empty directory ids are skipped by
        // the first filter.
        if (identityProviderList.isEmpty()) {
            return Collections.emptyList();
        }

        return identityProviderList.stream()
                .filter(idp -> !CollectionUtils.isEmpty(idp.getDirectoryIds()))
                .filter(idp -> idp.getDirectoryIds().contains(directoryId))
                .collect(Collectors.toList());
    }

    private List<IdentityProvider> removeDirectoryInIdps(final List<IdentityProvider> identityProviders,
                                                         final UUID directoryToDissociate) {
        // Example: a provider with directory ids [A, B] gets [B] when A is dissociated; the
        // remaining ids keep their order.
        return identityProviders.stream()
                .map(idp -> idp.withDirectoryIds(
                                idp.getDirectoryIds().stream()
                                        .filter(dirId -> !dirId.equals(directoryToDissociate)).collect(Collectors.toList())
                ))
                .collect(Collectors.toList());
    }
}
