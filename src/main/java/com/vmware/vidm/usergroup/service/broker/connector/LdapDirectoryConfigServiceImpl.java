/*
 * Manages each tenant's LDAP directory configurations together with the records tied to them: the
 * broker directory and its domains, the sync profile, directory sync profile and sync schedule
 * rows, and the directory id list of the tenant's LDAP-type identity provider. Create validates,
 * assigns an id, saves, audits and then writes the three sync records in a fixed order. Update
 * reloads the stored config, checks type compatibility, revalidates, moves the identity provider
 * association when useForAuthentication flips, reconciles domains, saves, audits and updates the
 * sync profile. Delete removes the config, then its broker directory, and may remove the identity
 * provider. Most steps are chained futures whose async stages run on the injected executor, while
 * a few helpers block with join.
 */
package com.vmware.vidm.usergroup.service.broker.connector;

import com.unboundid.scim2.common.filters.Filter;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfigurationDomains;
import com.vmware.vidm.dirsynclib.sync.DirectoryDomainsService;
import com.vmware.vidm.federation.broker.BrokerIdentityProvidersService;
import com.vmware.vidm.federation.datastore.entity.IdentityProviderDb;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpAuthType;
import com.vmware.vidm.federation.datastore.model.IdpEmbeddedProfile;
import com.vmware.vidm.federation.datastore.model.IdpType;
import com.vmware.vidm.federation.exception.AuthMethodInUseException;
import com.vmware.vidm.federation.exception.broker.BrokerIdPRuleSetRuntimeException;
import com.vmware.vidm.federation.idp.AccessControlRuleSetService;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.usergroup.audit.AuditService;
import com.vmware.vidm.usergroup.datastore.LdapDirectoryConfigDataService;
import com.vmware.vidm.usergroup.datastore.LdapDirectorySyncProfileDataService;
import com.vmware.vidm.usergroup.datastore.LdapSyncProfileDataService;
import com.vmware.vidm.usergroup.datastore.LdapSyncScheduleDataService;
import com.vmware.vidm.usergroup.datastore.entity.LdapDirectoryConfigDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapDirectorySyncProfileDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapSyncProfileDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapSyncScheduleDb;
import com.vmware.vidm.usergroup.datastore.entity.SyncClientConfigurationDb;
import com.vmware.vidm.usergroup.exceptions.connector.EmbeddedIdpAssociationException;
import com.vmware.vidm.usergroup.exceptions.connector.LdapConvertDirectoryConfigurationException;
import com.vmware.vidm.usergroup.exceptions.connector.LdapDomainsRetrievalException;
import com.vmware.vidm.usergroup.exceptions.connector.RetentionPeriodBulkUpdateException;
import com.vmware.vidm.usergroup.model.Identifiable;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.broker.connector.ActiveDirectoryCredentials;
import com.vmware.vidm.usergroup.model.broker.connector.DirectorySwitchProvisioningResultTO;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfigExtendedData;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfigType;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfile;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfileResult;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncExecutionWithCounts;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncProfile;
import com.vmware.vidm.usergroup.model.broker.connector.LdapSyncSchedule;
import com.vmware.vidm.usergroup.model.broker.connector.SyncSchedule;
import com.vmware.vidm.usergroup.model.broker.provisioning.ProvisioningStatus;
import com.vmware.vidm.usergroup.model.broker.provisioning.RetentionPeriodBulkUpdateRequest;
import com.vmware.vidm.usergroup.model.broker.provisioning.RetentionPeriodBulkUpdateResponse;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigTypeMismatchException;
import com.vmware.vidm.usergroup.service.GroupService;
import com.vmware.vidm.usergroup.service.UserService;
import com.vmware.vidm.usergroup.service.broker.BrokerDirectoryService;
import com.vmware.vidm.usergroup.service.broker.DirectoryDomainsValidator;
import com.vmware.vidm.usergroup.util.DateUtil;
import com.vmware.vidm.usergroup.util.DirSyncProfileUtil;
import com.vmware.vidm.usergroup.util.DirSyncScheduleUtil;
import com.vmware.vidm.usergroup.util.JsonParser;
import com.vmware.vidm.usergroup.util.LdapDirectoryConfigurationConverterUtils;

import jakarta.validation.Valid;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class LdapDirectoryConfigServiceImpl implements LdapDirectoryConfigService {

    private static final Logger log = LoggerFactory.getLogger(LdapDirectoryConfigServiceImpl.class);

    /**
     * Written into the DN and mapped user and group fields of a new directory sync profile, so a
     * fresh directory starts with nothing selected.
     */
    public static final String DEFAULT_EMPTY_STRING = "";
    /**
     * A JSON empty array, written into the fields that hold lists as JSON text: safeguards and
     * user filters of the directory sync profile and the schedule of the default sync profile.
     */
    private static final String DEFAULT_EMPTY_VALUE = "[]";

    /**
     * Passed as the third argument of validateDirectory: create passes
     * ENABLE_ID_CONFLICT_VALIDATION and update passes DISABLE_ID_CONFLICT_VALIDATION, so the
     * conflict check only runs when a new config is added.
     */
    public static final boolean ENABLE_ID_CONFLICT_VALIDATION = true;
    public static final boolean DISABLE_ID_CONFLICT_VALIDATION = false;
    public static final boolean SHOULD_ESTABLISH_CONNECTION = true;
    public static final boolean SHOULD_NOT_ESTABLISH_CONNECTION = false;

    /**
     * Every *Async continuation in this class is handed this executor, so stages after the first
     * run on it rather than on the thread that completed the previous future.
     */
    private final ContextPassingExecutor executor;
    private final LdapDirectoryConfigValidationService ldapDirectoryConfigValidationService;
    private final LdapDirectoryConfigDataService ldapDirectoryConfigDataService;
    private final LdapDirectorySyncProfileDataService ldapDirectorySyncProfileDataService;
    private final LdapSyncExecutionService ldapSyncExecutionService;
    private final LdapSyncProfileDataService ldapSyncProfileDataService;
    private final BrokerDirectoryService brokerDirectoryService;
    private final LdapSyncScheduleDataService ldapSyncScheduleDataService;
    private final UserService userService;
    private final GroupService groupService;
    private final DirectoryDomainsService directoryDomainsService;
    private final LdapDirectorySyncProfileService ldapDirectorySyncProfileService;
    private final AuditService auditService;

    /**
     * Used only by checkConnectivityToActiveDirectory to open a test connection for each directory
     * of an identity provider.
     */
    private final ActiveDirectoryService activeDirectoryService;

    private final IdentityProviderService identityProviderService;
    /**
     * Used only to create a new LDAP identity provider when a config turns on useForAuthentication
     * and the tenant has none yet; every other identity provider read, update and delete goes
     * through identityProviderService.
     */
    private final BrokerIdentityProvidersService brokerIdentityProvidersManagement;
    private final AccessControlRuleSetService accessControlRuleSetService;
    /**
     * Resolves and validates the domains reported for a directory, and compares the old domain set
     * with the new one during update.
     */
    private final DirectoryDomainsValidator directoryDomainsValidator;

    /**
     * Constructor injection; the executor is picked by the businessOperationsExecutorUgs
     * qualifier, so another ContextPassingExecutor bean cannot be wired here by type alone.
     */
    @Autowired
    public LdapDirectoryConfigServiceImpl(LdapDirectoryConfigValidationService ldapDirectoryConfigValidationService,
                                          LdapDirectoryConfigDataService ldapDirectoryConfigDataService,
                                          BrokerDirectoryService brokerDirectoryService,
                                          @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor,
                                          LdapDirectorySyncProfileDataService ldapDirectorySyncProfileDataService,
                                          LdapSyncExecutionService ldapSyncExecutionService,
                                          LdapSyncProfileDataService ldapSyncProfileDataService,
                                          LdapSyncScheduleDataService ldapSyncScheduleDataService,
                                          UserService userService, GroupService groupService,
                                          LdapDirectorySyncProfileService ldapDirectorySyncProfileService,
                                          AuditService auditService,
                                          ActiveDirectoryService activeDirectoryService,
                                          IdentityProviderService identityProviderService,
                                          BrokerIdentityProvidersService brokerIdentityProvidersManagement,
                                          final AccessControlRuleSetService accessControlRuleSetService,
                                          DirectoryDomainsService directoryDomainsService, DirectoryDomainsValidator directoryDomainsValidator) {
        this.executor = executor;
        this.ldapDirectoryConfigValidationService = ldapDirectoryConfigValidationService;
        this.ldapDirectoryConfigDataService = ldapDirectoryConfigDataService;
        this.brokerDirectoryService = brokerDirectoryService;
        this.ldapDirectorySyncProfileDataService = ldapDirectorySyncProfileDataService;
        this.ldapSyncExecutionService = ldapSyncExecutionService;
        this.ldapSyncProfileDataService = ldapSyncProfileDataService;
        this.ldapSyncScheduleDataService = ldapSyncScheduleDataService;
        this.userService = userService;
        this.groupService = groupService;
        this.ldapDirectorySyncProfileService = ldapDirectorySyncProfileService;
        this.auditService = auditService;
        this.activeDirectoryService = activeDirectoryService;

        this.identityProviderService = identityProviderService;
        this.brokerIdentityProvidersManagement = brokerIdentityProvidersManagement;
        this.accessControlRuleSetService = accessControlRuleSetService;
        this.directoryDomainsService = directoryDomainsService;
        this.directoryDomainsValidator = directoryDomainsValidator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<LdapDirectoryConfig> create(@Valid LdapDirectoryConfig ldapDirectoryConfig,
                                                         LdapDirectorySyncProfileResult syncProfileConfig,
                                                         Boolean mustConnectBeforeCreation) {
        // Logs by name because the uuid may still be null at this point; it is generated only
        // after validation.
        log.info("Creating LDAP directory config with name: {} and tenant id: {}",
                ldapDirectoryConfig.getName(), ldapDirectoryConfig.getTenantId());
        // Validation runs before the id is generated, so an id supplied by the caller is kept and
        // goes through the id conflict check, and a missing one is filled only for configs that
        // passed. The saved entity, not the argument, is audited as a CREATE with no previous
        // state and is then used to build the sync records. Earlier stages are not undone: if
        // saving a sync record fails, the config stays stored while the returned future completes
        // exceptionally.
        return ldapDirectoryConfigValidationService.validateDirectory(ldapDirectoryConfig, mustConnectBeforeCreation, ENABLE_ID_CONFLICT_VALIDATION)
                .thenApply(ignore -> generateAndSetMissingId(ldapDirectoryConfig))
                .thenComposeAsync(ldapDirectoryConfigDataService::save, executor)
                .thenComposeAsync(savedConfig -> {
                    auditService.auditLdapDirectoryConfigs(savedConfig, Optional.empty(), Audit.Type.CREATE);
                    return saveDefaultAssociatedObjects(savedConfig, syncProfileConfig);
                }, executor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<Void> delete(@Valid LdapDirectoryConfig ldapDirectoryConfig) {
        // A missing id yields a failed future rather than a thrown exception, so callers always
        // see errors through the future.
        if (ldapDirectoryConfig.getUuid() == null) {
            return CompletableFutures.failed(new IllegalArgumentException(
                    "Cannot delete an LDAP directory configuration without an id."));
        }
        log.info("Deleting LDAP directory config with id: {} and tenant id: {}",
                ldapDirectoryConfig.getUuid(), ldapDirectoryConfig.getTenantId());
        // Re-reading the config confirms it exists for this tenant before anything is removed; an
        // empty result becomes LdapDirectoryConfigNotFoundException carrying the requested id, and
        // no later stage runs.
        return get(ldapDirectoryConfig.getTenantId(), Objects.requireNonNull(ldapDirectoryConfig.getUuid()))
                .thenApply(fetchedDirectoryConfigOptional -> fetchedDirectoryConfigOptional
                        .orElseThrow(() -> LdapDirectoryConfigNotFoundException
                                .withId(String.valueOf(ldapDirectoryConfig.getUuid()))))
                .thenComposeAsync(ldapDirectoryConfigDataService::delete, executor)
                .thenComposeAsync(ignore -> {
                    // The audit entry and the broker directory lookup both use the caller's
                    // object, not the fetched one, so its tenant id and broker directory internal
                    // id must match the stored record.
                    auditService.auditLdapDirectoryConfigs(ldapDirectoryConfig, Optional.empty(), Audit.Type.DELETE);
                    return brokerDirectoryService
                            .getByInternalId(ldapDirectoryConfig.getTenantId(),
                                    ldapDirectoryConfig.getBrokerDirectoryInternalId());
                }, executor)
                .thenComposeAsync(directory -> brokerDirectoryService.delete(ldapDirectoryConfig.getTenantId(), directory.getId())
                        , executor)
                .thenComposeAsync(ignore -> identityProviderService.getIdentityProviders(
                        ldapDirectoryConfig.getTenantId(), Boolean.TRUE, Boolean.TRUE), executor)
                .thenComposeAsync(allIdps -> {
                    // The first LDAP-type provider in the returned list is taken as the one tied
                    // to LDAP directories; any others are ignored.
                    IdentityProvider identityProvider = allIdps.stream()
                            .filter(idp -> idp.getIdpType().equals(IdpType.LDAP)).findFirst()
                            .orElse(null);
                    // The provider is removed only when its directory list is already empty and
                    // the deleted config had useForAuthentication set; otherwise the chain
                    // completes with null. Either way the result is mapped to a Void future.
                    if (null != identityProvider && identityProvider.getDirectoryIds().isEmpty()
                            && ldapDirectoryConfig.getUseForAuthentication()) {
                        return deleteIdentityProvider(ldapDirectoryConfig.getTenantId(),
                                identityProvider.getIdpId(), identityProvider);
                    }
                    return CompletableFuture.completedFuture(null);
                }, executor).thenApply(ignore -> null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<LdapDirectoryConfig> update(@Valid LdapDirectoryConfig ldapDirectoryConfig,
                                                         LdapDirectorySyncProfileResult syncProfileConfig,
                                                         boolean validateShouldEstablishConnection) {
        // Same guard as delete: without an id there is nothing to look up, so a failed future is
        // returned at once.
        if (ldapDirectoryConfig.getUuid() == null) {
            return CompletableFutures.failed(new IllegalArgumentException(
                    "Cannot update an LDAP directory configuration without an id."));
        }
        log.info("Updating LDAP directory config with id: {} and tenant id: {}",
                ldapDirectoryConfig.getUuid(), ldapDirectoryConfig.getTenantId());
        return get(ldapDirectoryConfig.getTenantId(), ldapDirectoryConfig.getUuid())
                .thenApply(fetchedDirectoryConfigOptional -> fetchedDirectoryConfigOptional
                        .orElseThrow(() -> LdapDirectoryConfigNotFoundException
                                .withId(String.valueOf(ldapDirectoryConfig.getUuid()))))
                .thenComposeAsync(fetchedDirectory -> {
                    // A separate copy of the stored state is made because fetchedDirectory is
                    // overwritten later by fill before it is saved; this copy is what the audit
                    // receives as the previous state.
                    LdapDirectoryConfig originalLdapDirectoryConfig = new LdapDirectoryConfigDb();
                    originalLdapDirectoryConfig.fill(fetchedDirectory);
                    // The arguments are new type first and stored type second; the check is
                    // symmetric, so the order does not change the result. A mismatch fails the
                    // whole update before validation or any write.
                    if (!areTypesCompatible(ldapDirectoryConfig.getType(), originalLdapDirectoryConfig.getType())) {
                        throw LdapDirectoryConfigTypeMismatchException
                                .withLdapDirectoryConfigType(originalLdapDirectoryConfig.getType());
                    }
                    // Carries the broker directory's domains from before the update out of the
                    // inner lambda to the audit stage. It is set only in the branch where
                    // useForAuthentication did not change; after either toggle branch it stays
                    // null when the domain comparison runs.
                    final AtomicReference<Set<Domain>> currentDirectoryDomains = new AtomicReference<>();

                    // Validation runs with the id conflict check off, and the caller's flag
                    // decides whether a live connection is tried; the validated config it yields,
                    // not the argument, drives the rest of the update.
                    return ldapDirectoryConfigValidationService.validateDirectory(ldapDirectoryConfig,
                                    validateShouldEstablishConnection, DISABLE_ID_CONFLICT_VALIDATION)
                            .thenComposeAsync(validConfigForUpdate -> {
                                return brokerDirectoryService
                                        .getByInternalId(validConfigForUpdate.getTenantId(),
                                                validConfigForUpdate.getBrokerDirectoryInternalId())
                                            .thenComposeAsync(fetchedBrokerDir -> {
                                                // Compares the stored useForAuthentication with the
                                                // new value. true to false detaches the broker
                                                // directory from the LDAP provider, false to true
                                                // attaches it, and no change leaves the provider
                                                // untouched. Each branch pairs the resulting config
                                                // with the same broker directory for the domain
                                                // step.
                                                if (fetchedDirectory.getUseForAuthentication()
                                                        && !validConfigForUpdate.getUseForAuthentication()) {
                                                    return removeLdapDirConfigAssociationWithEmbeddedIdp(
                                                            validConfigForUpdate, fetchedBrokerDir.getId())
                                                            .thenApply(updatedCfg -> Pair.of(updatedCfg,
                                                                    fetchedBrokerDir));
                                                } else if (!fetchedDirectory.getUseForAuthentication()
                                                        && validConfigForUpdate.getUseForAuthentication()) {
                                                    return associateLdapDirConfigWithIdp(validConfigForUpdate, fetchedBrokerDir.getId())
                                                            .thenApply(updatedCfg -> Pair.of(updatedCfg,
                                                                    fetchedBrokerDir));
                                                }
                                                currentDirectoryDomains.set(fetchedBrokerDir.getDomains());
                                                return CompletableFuture
                                                        .completedFuture(Pair.of(validConfigForUpdate, fetchedBrokerDir));
                                            }, executor)
                                            .thenComposeAsync(
                                                    ldapConfigToBrokerDirPair -> validateAndUpdateDomainsIfNeeded(ldapConfigToBrokerDirPair.getLeft(),
                                                            ldapConfigToBrokerDirPair.getRight()), executor);
                            }, executor)
                            .thenComposeAsync(validatedConfig -> {
                                // fill copies the validated values onto the stored entity, so
                                // fields the update does not carry keep their stored values, and
                                // that merged entity is what gets persisted.
                                return ldapDirectoryConfigDataService.update(
                                        fetchedDirectory.fill(validatedConfig));
                            }, executor)
                            .thenComposeAsync(savedConfig -> {
                                // Domains are re-read from the broker directory after the save and
                                // compared with the captured set; the result is stored on the
                                // saved config before it is handed to the audit.
                                final Set<Domain> updatedDirectoryDomains = getBrokerDirectoryDomains(savedConfig);
                                savedConfig.updateDomainChanged(DirectoryDomainsValidator.isDirectoryDomainsChanged(currentDirectoryDomains.get(), updatedDirectoryDomains));
                                auditService.auditLdapDirectoryConfigs(savedConfig, Optional.of(
                                        originalLdapDirectoryConfig), Audit.Type.UPDATE);
                                // The sync profile update comes last and is skipped when
                                // syncProfileConfig is null; the saved config is returned either
                                // way.
                                return updateDirectorySyncProfile(savedConfig, syncProfileConfig);
                            }, executor);
                }, executor);
    }

    /**
     * Blocks the calling executor thread until the broker directory is loaded; a null domain set
     * is returned as an empty set so the comparison always gets a non-null current value.
     */
    private Set<Domain> getBrokerDirectoryDomains(LdapDirectoryConfig ldapDirectoryconfig) {
        return brokerDirectoryService
                .getByInternalId(ldapDirectoryconfig.getTenantId(), ldapDirectoryconfig.getBrokerDirectoryInternalId()).thenApply(brokerDirectory -> Optional.ofNullable(brokerDirectory.getDomains()).orElse(Collections.emptySet()))
                .join();
    }

    /**
     * Turns the config into a DirectoryConfiguration, asks the domain service which domains the
     * directory has, validates them, and writes them to the broker directory only when they differ
     * from what is stored. The config passed in is returned unchanged in every success path.
     */
    private CompletableFuture<LdapDirectoryConfig> validateAndUpdateDomainsIfNeeded(
            LdapDirectoryConfig validatedDomainConfig, Directory fetchedBrokerDir) {

        DirectoryConfiguration directoryConfiguration;
        // Any failure while mapping is logged with its cause and replaced by
        // LdapConvertDirectoryConfigurationException carrying the base DN; this throw happens
        // synchronously, inside the calling stage.
        try {
            directoryConfiguration = LdapDirectoryConfigurationConverterUtils.mapToConfigurationBasedOnType(validatedDomainConfig);
        } catch (Exception e) {
            log.error("Failed to map LDAP config to DirectoryConfiguration", e);
            throw LdapConvertDirectoryConfigurationException.withLdapDirectoryBaseDn(validatedDomainConfig.getBaseDN());
        }

        CompletableFuture<DirectoryConfigurationDomains> domainsFuture;
        // getDomains can fail in two ways: by throwing here, or by returning a future that fails
        // later. Both paths are logged and turned into the same LdapDomainsRetrievalException
        // carrying the base DN.
        try {
            domainsFuture = directoryDomainsService.getDomains(directoryConfiguration);
        } catch (Exception ex) {
            log.error("The domain retrieval for LDAP directory with id {} failed.",
                    validatedDomainConfig.getUuid(), ex);
            throw LdapDomainsRetrievalException.withLdapDirectoryBaseDn(validatedDomainConfig.getBaseDN());
        }

        return domainsFuture
                .exceptionally(ex -> {
                    log.error("The domain retrieval for LDAP directory with id {} failed.",
                            validatedDomainConfig.getUuid(), ex);
                    throw LdapDomainsRetrievalException.withLdapDirectoryBaseDn(validatedDomainConfig.getBaseDN());
                })
                .thenApplyAsync(
                        result -> directoryDomainsValidator.resolveAndValidateDomains(validatedDomainConfig, result), executor)
                .thenComposeAsync(dirConfigDomains -> {
                    // A broker directory with null domains counts as having none, so any resolved
                    // domains then count as a change.
                    Set<Domain> currentDomains = Optional.ofNullable(fetchedBrokerDir.getDomains()).orElse(Collections.emptySet());
                    if (!directoryDomainsValidator.isDomainChanged(currentDomains, dirConfigDomains)) {
                        return CompletableFuture.completedFuture(validatedDomainConfig);
                    }
                    // Only a real change reaches updateBrokerDirectory; its BrokerDirectory result
                    // is discarded and the validated config is passed on.
                    return updateBrokerDirectory(dirConfigDomains, validatedDomainConfig, executor)
                            .thenApply(ignore -> validatedDomainConfig);
                }, executor);
    }

    private CompletableFuture<BrokerDirectory> updateBrokerDirectory(
            DirectoryConfigurationDomains dirConfigDomains, LdapDirectoryConfig validatedConfig, Executor executor) {
        // The default domain is the first element of the mapped set, so which domain wins depends
        // on the iteration order of the set the validator returns. An empty set fails at once with
        // LdapDomainsRetrievalException, whose base DN slot gets a fixed message instead of a DN.
        Set<Domain> newDomains = DirectoryDomainsValidator.mapToBrokerDomains(dirConfigDomains);
        String defaultDomainName = newDomains
                .stream()
                .findFirst()
                .map(Domain::getName)
                .orElseThrow(() -> LdapDomainsRetrievalException.withLdapDirectoryBaseDn("No valid default domain found"));

        // Two lookups are needed: the internal id leads to the directory's uuid, and the uuid
        // leads to the full BrokerDirectory with its sync client configuration, which the update
        // must resend.
        return brokerDirectoryService
                .getByInternalId(validatedConfig.getTenantId(), validatedConfig.getBrokerDirectoryInternalId())
                .thenComposeAsync(directory -> brokerDirectoryService.get(validatedConfig.getTenantId(), directory.getId()), executor)
                .thenComposeAsync(existingBrokerDirectory -> {
                    // withTenantIdOnDomains stamps the tenant onto the new domain entries, and the
                    // same directory id is kept so the update targets the existing record.
                    Directory updatedDirectory = existingBrokerDirectory.getDirectory()
                            .withDomains(newDomains)
                            .withTenantIdOnDomains();

                    // The default domain is replaced on the existing sync client configuration;
                    // the result is cast to the entity type because withSyncClientConfiguration is
                    // given it as such.
                    SyncClientConfigurationDb updatedSyncConfig =
                            (SyncClientConfigurationDb) existingBrokerDirectory.getSyncClientConfiguration()
                                    .withDefaultDomain(defaultDomainName);

                    BrokerDirectory updatedBroker = existingBrokerDirectory
                            .withDirectory(updatedDirectory)
                            .withSyncClientConfiguration(updatedSyncConfig);

                    return brokerDirectoryService.update(validatedConfig.getTenantId(), updatedDirectory.getId(), updatedBroker);
                }, executor);
    }

    /**
     * Adds the broker directory to the tenant's LDAP provider, or creates that provider when there
     * is none, and then returns the config it was given.
     */
    private CompletableFuture<LdapDirectoryConfig> associateLdapDirConfigWithIdp(LdapDirectoryConfig validConfigForUpdate,
                                                                                 UUID brokerDirId) {
        return fetchListOfIdps(validConfigForUpdate).thenComposeAsync(identityProviderList -> {
            IdentityProvider embeddedIdp = filterEmbeddedIdp(identityProviderList);
            // With no LDAP provider yet, a new one listing only this broker directory is created.
            // The join blocks an executor thread until creation finishes, and failures on this
            // path are not converted by the exceptionally below, which covers only the other
            // branch.
            if (null == embeddedIdp) {
                log.info("Trying to create an embedded IdP for LDAP directory config {}", validConfigForUpdate.getUuid());
                return CompletableFuture.completedFuture(brokerIdentityProvidersManagement
                        .createIdentityProvider(createBrokerIdentityProviderMedia(brokerDirId)).join().getIdentityProvider());
            } else {
                // The provider is fetched again by id so the directory list being extended is the
                // stored one rather than the copy from the list call; the new broker directory id
                // is appended and the whole provider is saved.
                return identityProviderService.getIdentityProvider(validConfigForUpdate.getTenantId(),
                                embeddedIdp.getIdpId(), Boolean.TRUE)
                        .thenComposeAsync(fetchedIdp -> {
                            List<UUID> directoryList = fetchedIdp.getDirectoryIds();
                            directoryList.add(brokerDirId);
                            fetchedIdp.setDirectoryIds(directoryList);
                            return identityProviderService.updateIdentityProvider(fetchedIdp);
                        }, executor)
                        .exceptionally(ex -> {
                            log.error("The association of an existing embedded IdP for tenant {} with the new Broker directory failed.",
                                    validConfigForUpdate.getTenantId());
                            throw EmbeddedIdpAssociationException
                                    .forFailedAssociationWithIdp(validConfigForUpdate.getUuid());
                        });
            }
        }, executor).thenApplyAsync(ignore -> validConfigForUpdate, executor);
    }

    /**
     * Detaches the broker directory from the tenant's LDAP provider; when no LDAP provider exists
     * there is nothing to remove and the config is returned as is.
     */
    private CompletableFuture<LdapDirectoryConfig> removeLdapDirConfigAssociationWithEmbeddedIdp(
            LdapDirectoryConfig validConfigForUpdate, UUID brokerDirectoryId) {
        return fetchListOfIdps(validConfigForUpdate).thenComposeAsync(identityProviderList -> {
            IdentityProvider embeddedIdp = filterEmbeddedIdp(identityProviderList);
            if (null != embeddedIdp) {
                log.info("Removing the associated Broker directory of LDAP directory configuration with id {} from the embedded IdP", validConfigForUpdate.getUuid());
                return identityProviderService.getIdentityProvider(validConfigForUpdate.getTenantId(),
                                embeddedIdp.getIdpId(), Boolean.TRUE)
                        .<Object>thenComposeAsync(fetchedIdp -> {
                            List<UUID> directoryList = fetchedIdp.getDirectoryIds();
                            // removeIf drops every entry equal to the directory id, so duplicates
                            // are removed too.
                            directoryList.removeIf(directory -> directory.equals(brokerDirectoryId));
                            fetchedIdp.setDirectoryIds(directoryList);
                            // An emptied provider is deleted instead of saved. Example: a provider
                            // listing [A, B] loses A and is saved with [B], while one listing only
                            // [A] is deleted.
                            if (directoryList.isEmpty()) {
                                return identityProviderService
                                        .deleteIdentityProviderById(validConfigForUpdate.getTenantId(), embeddedIdp.getIdpId())
                                        .thenApply(ignore -> null);
                            }
                            return identityProviderService.updateIdentityProvider(fetchedIdp).thenApply(ignore -> null);
                        }, executor)
                        .exceptionally(ex -> {
                            log.error("Removing the association between an LDAP directory config with id {} and the embedded IdP for tenant {} failed.",
                                    validConfigForUpdate.getUuid(), validConfigForUpdate.getTenantId());
                            throw EmbeddedIdpAssociationException
                                    .forFailureToRemoveAssociationWithIdp(validConfigForUpdate.getUuid());
                        });
            }
            return CompletableFuture.completedFuture(null);
        }, executor).thenApplyAsync(ignore -> validConfigForUpdate, executor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<UUID> getBrokerDirectoryUuidFromInternalId(final String tenantId,
                                                                        LdapDirectoryConfig ldapDirectoryConfig) {
        // A config without a broker directory internal id yields a completed null rather than an
        // error.
        if (ldapDirectoryConfig.getBrokerDirectoryInternalId() == null) {
            return CompletableFuture.completedFuture(null);
        }
        return brokerDirectoryService
                .getByInternalId(tenantId, ldapDirectoryConfig.getBrokerDirectoryInternalId())
                .thenApplyAsync(Identifiable::getId, executor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<Optional<LdapDirectoryConfig>> get(final String tenantId,
                                                                final UUID directoryConfigId) {
        // This read goes through the data service's get, as opposed to getWithoutPasswordDecrypt;
        // the id and tenant checks in getLdapDirectoryConfig apply to both.
        return getLdapDirectoryConfig(tenantId, directoryConfigId, false);
    }

    @Override
    public CompletableFuture<Optional<LdapDirectoryConfig>> getWithoutPasswordDecrypt(final String tenantId,
                                                                                      final UUID directoryConfigId) {
        // Used where only non-secret fields are needed, such as the broker directory internal id.
        return getLdapDirectoryConfig(tenantId, directoryConfigId, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<List<LdapDirectoryConfigExtendedData>> getAllExtended(String tenantId) {
        // Starts one getExtended per config at once, waits for all of them, and joins them in list
        // order, so the result order matches getAll. An empty list gives an empty result, and one
        // failing config fails the whole call.
        return getAll(tenantId).thenComposeAsync(configList -> {
            final List<CompletableFuture<LdapDirectoryConfigExtendedData>> extendedConfigs = configList
                    .stream()
                    .map(config -> getExtended(tenantId, config))
                    .toList();
            return CompletableFuture.allOf(extendedConfigs.toArray(new CompletableFuture[0]))
                    .thenApply((v) -> extendedConfigs
                            .stream()
                            .map(CompletableFuture::join)
                            .toList());
        }, executor);
    }

    /**
     * All five lookups start before allOf, so they run concurrently; once allOf completes, each
     * join returns immediately.
     */
    private CompletableFuture<LdapDirectoryConfigExtendedData> getExtended(String tenantId, LdapDirectoryConfig config) {
        final CompletableFuture<BrokerDirectory> directoryFuture = brokerDirectoryService
                .getBrokerDirectoryByInternalId(tenantId, config.getBrokerDirectoryInternalId());
        final CompletableFuture<Long> groupCountFuture = groupService
                .countByTenantIdAndDirectoryInternalId(tenantId, config.getBrokerDirectoryInternalId());
        final CompletableFuture<Long> userCountFuture = userService
                .countByTenantIdAndDirectoryInternalId(tenantId, config.getBrokerDirectoryInternalId());
        final CompletableFuture<Optional<LdapDirectorySyncProfile>> ldapSyncProfileFuture = ldapDirectorySyncProfileService
                .getByDirectoryUuid(tenantId, config.getUuid());
        final CompletableFuture<Optional<LdapSyncExecutionWithCounts>> ldapSyncExecutionFuture = ldapSyncExecutionService
                .getLast(tenantId, config.getUuid(), false);

        return CompletableFuture.allOf(directoryFuture, groupCountFuture, userCountFuture,
                        ldapSyncProfileFuture, ldapSyncExecutionFuture)
                .thenApplyAsync(voidResult -> new LdapDirectoryConfigExtendedData()
                        .withTenantId(tenantId)
                        .withLdapDirectoryConfig(config)
                        .withDirectory(directoryFuture.join())
                        .withNumberOfGroups(groupCountFuture.join())
                        .withNumberOfUsers(userCountFuture.join())
                        .withLdapDirectorySyncProfile(ldapSyncProfileFuture.join())
                        .withLdapSyncExecutionWithCounts(ldapSyncExecutionFuture.join())
                        .withDirectorySwitchProvisioningResultTO(setDirectorySwitchProvisioningResultTO(
                                directoryFuture.join().getDirectory(), config, tenantId)), executor);
    }

    // Returns null when the directory has no provisioning change in progress.
    private DirectorySwitchProvisioningResultTO setDirectorySwitchProvisioningResultTO(Directory directory,
                                                                                       LdapDirectoryConfig config,
                                                                                       String tenantId) {
        // A null migration status means no switch is in progress, so nothing else is computed.
        if (config.getMigrationStatus() == null) {
            return null;
        }
        // Both counts are started before the blocking provider lookup below, so they run while it
        // waits.
        final CompletableFuture<Long> numberOfMismatchUsersFuture = userService
                .countByTenantIdAndDirectoryInternalIdAndProvisioningStatus(tenantId,
                        config.getBrokerDirectoryInternalId(), ProvisioningStatus.MIGRATING);
        final CompletableFuture<Long> numberOfMismatchGroupsFuture = groupService
                .countByTenantIdAndDirectoryInternalIdAndProvisioningStatus(tenantId,
                        config.getBrokerDirectoryInternalId(), ProvisioningStatus.MIGRATING);
        // Blocks until every provider listing this directory is known.
        final List<IdentityProvider> identityProviders =
                getIdentityProvidersByDirectoryId(tenantId, directory.getId()).join();
        // The retention period is stored as ISO-8601 text and parsed with Period.parse; for
        // example "P30D" becomes 30 days. When no period is stored, both the period and the
        // remaining time are computed from null.
        final Period retentionPeriod = config.getRetentionPeriod() != null
                ? Period.parse(config.getRetentionPeriod()) : null;

        // When several providers list the directory, the first one in the service's order supplies
        // the id; with none, the id is null.
        return new DirectorySwitchProvisioningResultTO()
                .withIdentityProviderId(CollectionUtils.isEmpty(identityProviders)
                        ? null : identityProviders.get(0).getIdpId())
                .withNumberOfMismatchUsers(numberOfMismatchUsersFuture.join())
                .withNumberOfMismatchGroups(numberOfMismatchGroupsFuture.join())
                .withRetentionPeriod(retentionPeriod)
                .withRetentionTimeLeft(DateUtil.calculateRemainingRetentionPeriod(retentionPeriod,
                        config.getCreatedDate()))
                .withUserGroupMigrationStatus(config.getMigrationStatus());
    }

    /**
     * Returns the providers whose directory list contains directoryId; a null or empty provider
     * list and providers with no directories all yield an empty list rather than null.
     */
    private CompletableFuture<List<IdentityProvider>> getIdentityProvidersByDirectoryId(final String tenantId,
                                                                                        final UUID directoryId) {
        return identityProviderService.getIdentityProviders(tenantId, Boolean.TRUE, Boolean.TRUE)
                .thenApply(identityProviderList -> {
                    if (CollectionUtils.isEmpty(identityProviderList)) {
                        return new ArrayList<>();
                    }
                    return identityProviderList.stream()
                            .filter(idp -> CollectionUtils.isNotEmpty(idp.getDirectoryIds()))
                            .filter(idp -> idp.getDirectoryIds().contains(directoryId))
                            .collect(Collectors.toList());
                });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<List<LdapDirectoryConfig>> getAll(final String tenantId) {
        // A blank tenant id, whether null, empty or whitespace only, is rejected with a failed
        // future before any data access.
        if (StringUtils.isBlank(tenantId)) {
            return CompletableFutures.failed(new IllegalArgumentException(
                    "Cannot fetch a collection of LDAP directory configurations without a tenant id."));
        }
        log.debug("Fetching all LDAP directory configurations for tenant: {}", tenantId);
        return ldapDirectoryConfigDataService.getAll(tenantId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<UUID> getBrokerDirectoryUuid(String tenantId, UUID directoryConfigId) {
        // Resolves config uuid to broker directory internal id to broker directory uuid. The
        // config is read without password decryption because only its internal id is used, and a
        // missing config fails with the requested id.
        return getWithoutPasswordDecrypt(tenantId, directoryConfigId)
                .thenApply(fetchedDirectoryConfigOptional -> fetchedDirectoryConfigOptional
                        .orElseThrow(() -> LdapDirectoryConfigNotFoundException
                                .withId(String.valueOf(directoryConfigId))))
                .thenCompose(fetchedDirectory -> brokerDirectoryService
                        .getByInternalId(tenantId, fetchedDirectory.getBrokerDirectoryInternalId())
                            .thenApply(Identifiable::getId));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<LdapDirectoryConfig> getByBrokerDirectoryIdAndTenantId(UUID directoryId, String tenantId) {
        // Goes from the broker directory uuid to its internal id and then to the config; the
        // not-found error is built with the broker directory uuid as given, not the internal id.
        log.info("Fetch Ldap Directory Config by broker directory id {} and tenant id {}", directoryId, tenantId);
        return brokerDirectoryService.get(tenantId, directoryId)
                .thenCompose(brokerDirectory -> ldapDirectoryConfigDataService
                        .getByBrokerDirectoryInternalIdAndTenantId(
                                brokerDirectory.getDirectory().getInternalId(), tenantId))
                .thenApply(optionalLdapDirectoryConfig -> optionalLdapDirectoryConfig
                        .orElseThrow(() -> LdapDirectoryConfigNotFoundException
                                .withBrokerDirectoryInternalId(directoryId)));
    }

    /**
     * Initialize supplementary ldapSyncProfile, ldapDirectorySyncProfile and ldapSyncSchedule records
     * for a newly persisted LDAP directory configuration.
     *
     * @param savedLdapDirConfig
     * @param syncProfileConfig
     * @return savedLdapDirConfig the instance of the LdapDirectoryConfig
     * that was persisted before
     */
    private CompletableFuture<LdapDirectoryConfig> saveDefaultAssociatedObjects(
            LdapDirectoryConfig savedLdapDirConfig, LdapDirectorySyncProfileResult syncProfileConfig) {
        // Both records are built before any save. The sync profile is saved first, its generated
        // idSyncProfile is copied onto the directory sync profile, and the schedule is saved with
        // the idSyncProfile of that second save, so each step needs the id produced by the one
        // before.
        LdapDirectorySyncProfile ldapDirSyncProfile = populateLdapDirectorySyncProfileValues(savedLdapDirConfig, syncProfileConfig);
        LdapSyncProfile defaultLdapSyncProfile = populateDefaultLdapSyncProfileValues(savedLdapDirConfig);
        return ldapSyncProfileDataService
                .save(defaultLdapSyncProfile)
                .thenComposeAsync(ldapDirectorySyncProfile -> ldapDirectorySyncProfileDataService
                        .save(ldapDirSyncProfile
                                .withIdSyncProfile(ldapDirectorySyncProfile.getIdSyncProfile())), executor)
                .thenComposeAsync(ldapSyncProfile -> ldapSyncScheduleDataService
                        .save(populateLdapSyncSchedule(ldapSyncProfile.getIdSyncProfile(), syncProfileConfig)), executor)
                .thenApply(ldapSyncProfile -> savedLdapDirConfig);
    }

    /**
     * A null syncProfileConfig means the caller sent no sync changes, so the existing profile is
     * left alone.
     */
    private CompletableFuture<LdapDirectoryConfig> updateDirectorySyncProfile(
            LdapDirectoryConfig savedLdapDirConfig, LdapDirectorySyncProfileResult syncProfileConfig) {
        if (syncProfileConfig == null) {
            return CompletableFuture.completedFuture(savedLdapDirConfig);
        }
        log.info("Updating LDAP directory sync profile with directory config id: {} and tenant id: {}",
                savedLdapDirConfig.getUuid(), savedLdapDirConfig.getTenantId());
        return ldapDirectorySyncProfileService.updateSyncProfile(
                syncProfileConfig, savedLdapDirConfig.getTenantId(), savedLdapDirConfig.getUuid())
                .thenApply(ldapSyncProfile -> savedLdapDirConfig);
    }


    /**
     * Defaults are always filled first, and DirSyncProfileUtil then overwrites them from the
     * supplied result when there is one, so values the result leaves out keep their defaults.
     */
    private LdapDirectorySyncProfile populateLdapDirectorySyncProfileValues(
            LdapDirectoryConfig savedLdapDirConfig, LdapDirectorySyncProfileResult syncProfileConfig) {
        final LdapDirectorySyncProfile ldapDirSyncProfile = populateDefaultLdapDirectorySyncProfileValues(savedLdapDirConfig);
        if (syncProfileConfig != null) {
            DirSyncProfileUtil.populateLdapDirectorySyncProfile(ldapDirSyncProfile, syncProfileConfig);
        }
        return ldapDirSyncProfile;
    }

    private LdapDirectorySyncProfile populateDefaultLdapDirectorySyncProfileValues(
            LdapDirectoryConfig savedLdapDirConfig) {
        // Starts a profile with nothing selected: empty DN and mapping text, empty JSON arrays for
        // safeguards and filters, and nested groups off.
        LdapDirectorySyncProfile defaultLdapDirSyncProfile = new LdapDirectorySyncProfileDb();
        defaultLdapDirSyncProfile.setUserDns(DEFAULT_EMPTY_STRING);
        defaultLdapDirSyncProfile.setMappedUsers(DEFAULT_EMPTY_STRING);

        // The link to the config uses its numeric id from the save, not its uuid, so this must run
        // after the config is persisted.
        defaultLdapDirSyncProfile.setDirectoryConfigId(savedLdapDirConfig.getId());

        defaultLdapDirSyncProfile.setSafeguards(DEFAULT_EMPTY_VALUE);
        defaultLdapDirSyncProfile.setGroupDns(DEFAULT_EMPTY_STRING);
        defaultLdapDirSyncProfile.setMappedGroups(DEFAULT_EMPTY_STRING);
        defaultLdapDirSyncProfile.setUserFilters(DEFAULT_EMPTY_VALUE);
        defaultLdapDirSyncProfile.setIncludeNestedGroupsAndMembers(false);
        defaultLdapDirSyncProfile.setUuid(UUID.randomUUID());
        // A new record starts at version 1 with the same UTC instant as both created and modified
        // time.
        defaultLdapDirSyncProfile.setVersion(1L);

        final LocalDateTime now = LocalDateTime.now(Clock.systemUTC());
        defaultLdapDirSyncProfile.setCreatedDate(now);
        defaultLdapDirSyncProfile.setLastModifiedDate(now);

        return defaultLdapDirSyncProfile;
    }

    private LdapSyncProfile populateDefaultLdapSyncProfileValues(final LdapDirectoryConfig savedLdapDirConfig) {
        final LocalDateTime now = LocalDateTime.now(Clock.systemUTC());

        // The sync profile carries only tenant, identity, an empty schedule array and timestamps;
        // the real schedule lives in the separate schedule row saved later.
        return new LdapSyncProfileDb()
                .withTenantId(savedLdapDirConfig.getTenantId())
                .withUuid(UUID.randomUUID())
                .withSyncSchedule(DEFAULT_EMPTY_VALUE)
                .withVersion(1L)
                .withCreatedDate(now)
                .withLastModifiedDate(now);
    }

    /**
     * The supplied schedule is used when present, otherwise a default SyncSchedule. Either one is
     * serialized to JSON and parsed back, so the stored text and the next sync time come from the
     * same value.
     */
    private LdapSyncSchedule populateLdapSyncSchedule(Long idSyncProfile, LdapDirectorySyncProfileResult syncProfileConfig) {
        String syncSchedule;
        if (syncProfileConfig != null && syncProfileConfig.getSyncSchedule() != null) {
            syncSchedule = JsonParser.writeObjectAsJsonString(syncProfileConfig.getSyncSchedule());
        } else {
            syncSchedule = JsonParser.writeObjectAsJsonString(new SyncSchedule());
        }

        // The type is fixed to "DIRECTORY" and the sync is marked as not service-initiated; the
        // next sync time is measured from the current system time in milliseconds.
        return new LdapSyncScheduleDb()
                .withSyncSchedule(syncSchedule)
                .withSyncProfileType("DIRECTORY")
                .withIdSyncProfile(idSyncProfile)
                .withNextSyncTime(DirSyncScheduleUtil.calculateNextSyncTime(System.currentTimeMillis(),
                        JsonParser.parseMessageFromString(syncSchedule, SyncSchedule.class)))
                .setIsServiceInitiatedSync(false);
    }

    /**
     * An id that is already set is kept, so a caller can choose the uuid; only a null one is
     * replaced with a random uuid.
     */
    private LdapDirectoryConfig generateAndSetMissingId(LdapDirectoryConfig ldapDirectoryConfig) {
        if (ldapDirectoryConfig.getUuid() == null) {
            ldapDirectoryConfig.setUuid(UUID.randomUUID());
        }
        return ldapDirectoryConfig;
    }

    private IdentityProvider createBrokerIdentityProviderMedia(final UUID brokerDirId) {
        // The name gets a random seven-digit suffix, e.g. EmbeddedIdp_0482913, and the provider
        // starts with this broker directory as its only directory and ExternalId as its internal
        // user identifier attribute.
        return new IdentityProviderDb()
                .withIdpName("EmbeddedIdp_" + RandomStringUtils.randomNumeric(7))
                .withIdpType(IdpType.LDAP)
                .withDirectoryIds(List.of(brokerDirId))
                .withIdpEmbeddedProfile(new IdpEmbeddedProfile()
                        .withInternalUserIdentifierAttribute("ExternalId"));
    }

    /**
     * Any failure of the provider listing is logged and replaced by
     * EmbeddedIdpAssociationException for the tenant, so both association paths fail with the same
     * exception type.
     */
    public CompletableFuture<List<IdentityProvider>> fetchListOfIdps(final LdapDirectoryConfig ldapDirectoryConfig) {
        return identityProviderService.getIdentityProviders(
                        ldapDirectoryConfig.getTenantId(), Boolean.TRUE, Boolean.TRUE)
                .exceptionally(ex -> {
                    log.error("Fetching all IdPs for tenant {} failed.", ldapDirectoryConfig.getTenantId());
                    throw EmbeddedIdpAssociationException
                            .forFailureToRetrieveIdpsForTenant(ldapDirectoryConfig.getTenantId());
                });
    }

    private IdentityProvider filterEmbeddedIdp(final List<IdentityProvider> identityProviders) {
        // Returns the first LDAP-type provider in list order, or null when there is none; an IdP
        // with a null type would make equals throw here.
        return identityProviders.stream().filter(idp -> idp.getIdpType().equals(IdpType.LDAP)).findFirst().orElse(null);
    }

    private CompletableFuture<Optional<LdapDirectoryConfig>> getLdapDirectoryConfig(final String tenantId,
                                                                                    final UUID directoryConfigId,
                                                                                    final boolean withoutPasswordDecrypt) {
        // The id is checked before the tenant, so a call missing both reports the missing id. Both
        // checks return failed futures instead of throwing.
        if (directoryConfigId == null) {
            return CompletableFutures.failed(new IllegalArgumentException(
                    "Cannot fetch an LDAP directory configuration without an id."));
        }
        if (StringUtils.isBlank(tenantId)) {
            return CompletableFutures.failed(new IllegalArgumentException(
                    "Cannot fetch an LDAP directory configuration without a tenant id."));
        }
        log.debug("Fetching LDAP directory with id: {} and tenant id: {}", directoryConfigId, tenantId);
        return withoutPasswordDecrypt
                ? ldapDirectoryConfigDataService.getWithoutPasswordDecrypt(tenantId, directoryConfigId)
                : ldapDirectoryConfigDataService.get(tenantId, directoryConfigId);
    }

    private boolean areTypesCompatible(LdapDirectoryConfigType currentLdapDirectoryConfigType,
                                       LdapDirectoryConfigType newLdapDirectoryConfigType) {
        // Identical types are always compatible. Otherwise both must be among
        // ACTIVE_DIRECTORY_LDAP, ACTIVE_DIRECTORY_DNS_LOOKUP and ACTIVE_DIRECTORY_GLOBAL_CATALOG:
        // LDAP to GLOBAL_CATALOG passes, while any other type paired with a different type fails.
        if (currentLdapDirectoryConfigType.equals(newLdapDirectoryConfigType)) {
            return true;
        }
        final boolean isCurrentAdType =
                currentLdapDirectoryConfigType == LdapDirectoryConfigType.ACTIVE_DIRECTORY_LDAP ||
                currentLdapDirectoryConfigType == LdapDirectoryConfigType.ACTIVE_DIRECTORY_DNS_LOOKUP ||
                currentLdapDirectoryConfigType == LdapDirectoryConfigType.ACTIVE_DIRECTORY_GLOBAL_CATALOG;

        final boolean isNewAdType =
                newLdapDirectoryConfigType == LdapDirectoryConfigType.ACTIVE_DIRECTORY_LDAP ||
                newLdapDirectoryConfigType == LdapDirectoryConfigType.ACTIVE_DIRECTORY_DNS_LOOKUP ||
                newLdapDirectoryConfigType == LdapDirectoryConfigType.ACTIVE_DIRECTORY_GLOBAL_CATALOG;

        return isCurrentAdType && isNewAdType;
    }

    @Override
    public CompletableFuture<Pair<LdapDirectoryConfig, Optional<String>>> resolveLdapDirectoryConfig(
            List<LdapDirectoryConfig> ldapDirectoryConfigs,
            ActiveDirectoryCredentials activeDirectoryCredentials, String tenantId)
            throws com.vmware.vidm.federation.exception.broker.LdapDirectoryConfigNotFoundException {
        String userDomain;
        // An explicit domain wins. Otherwise the text after the last '@' of the user identifier is
        // used, e.g. x@y gives y, and an identifier without '@' is used whole.
        if (StringUtils.isNotBlank(activeDirectoryCredentials.getDomain())) {
            userDomain = activeDirectoryCredentials.getDomain();
        } else {
            String[] userIdentifierParts = activeDirectoryCredentials.getUserIdentifier().split("@");
            userDomain = userIdentifierParts[userIdentifierParts.length - 1];
        }
        // The first config whose broker directory has the domain wins, and no corrected domain is
        // returned. Each check blocks while it loads the config and its directory.
        for (LdapDirectoryConfig config : ldapDirectoryConfigs) {
            if (validateDomainMatch(config, userDomain, tenantId)) {
                return CompletableFuture.completedFuture(Pair.of(config, Optional.empty()));
            }
        }
        try {
            // Fallback: look the user up by exact userName. Only a search that returns exactly one
            // user is used; that user's domain is matched against the configs and returned as the
            // second element. Every other outcome fails the future with the federation not-found
            // exception.
            return userService.search(tenantId,
                    Filter.eq("userName", activeDirectoryCredentials.getUserIdentifier()),
                    Optional.empty(), new Pagination(1, 2), List.of()).thenApply(
                    foundUsers -> {
                        if (foundUsers.size() == 1) {
                            for (LdapDirectoryConfig config : ldapDirectoryConfigs) {
                                if (validateDomainMatch(config, foundUsers.get(0).getDomain(), tenantId)) {
                                    return Pair.of(config, Optional.of(foundUsers.get(0).getDomain()));
                                }
                            }
                        }
                        throw com.vmware.vidm.federation.exception
                                .broker.LdapDirectoryConfigNotFoundException
                                .withTenantId(tenantId);
                    }
            );
        } catch (Exception ignored) {
            log.error("Invalid filter");
            throw com.vmware.vidm.federation.exception
                    .broker.LdapDirectoryConfigNotFoundException
                    .withTenantId(tenantId);
        }
    }

    @Override
    public boolean checkConnectivityToActiveDirectory(final IdentityProvider identityProvider) {
        // A provider with no directories counts as not connected.
        if (CollectionUtils.isEmpty(identityProvider.getDirectoryIds())) {
            log.info("The IdP with id {} does not have configured directory ids", identityProvider.getIdpId());
            return false;
        }
        // Directories are tried in order, and the first failure ends the loop with false. The join
        // wraps a failed config lookup in CompletionException, which is a RuntimeException, so a
        // lookup failure counts as a failed connection too.
        for (UUID directoryId : identityProvider.getDirectoryIds()) {
            log.info("Test connectivity to AD for directoryId {}", directoryId);
            boolean isConnectionSuccess = true;
            try {
                activeDirectoryService.connectToLdap(
                        getByBrokerDirectoryIdAndTenantId(directoryId, identityProvider.getTenantId()).join());
            } catch (RuntimeException e) {
                log.error("The connection to AD failed for directoryId {}", directoryId, e);
                isConnectionSuccess = false;
            }
            if (!isConnectionSuccess) {
                log.info("The connection to AD was not successful for directoryId {}", directoryId);
                return false;
            }
        }
        return true;
    }

    @Override
    public CompletableFuture<DirectorySwitchProvisioningResultTO> getProvisioningResult(
            String tenantId, LdapDirectoryConfig ldapDirectoryConfig) {
        // Completes with null when the config has no migration status, as with the extended
        // listing.
        return brokerDirectoryService.getByInternalId(tenantId, ldapDirectoryConfig.getBrokerDirectoryInternalId())
                .thenApply(brokerDirectory -> setDirectorySwitchProvisioningResultTO(brokerDirectory,
                        ldapDirectoryConfig, tenantId));
    }

    @Override
    public CompletableFuture<Optional<LdapDirectoryConfig>> getLdapDirectoryConfigWithProvisioningChanged
            (String tenantId, UUID ldapDirectoryConfigId) {
        return ldapDirectoryConfigDataService.getLdapDirectoryConfigWithProvisioningChanged(
                tenantId, ldapDirectoryConfigId);
    }

    @Override
    public CompletableFuture<RetentionPeriodBulkUpdateResponse> updateRetentionPeriod(
            String tenantId, RetentionPeriodBulkUpdateRequest retentionPeriodBulkUpdateRequest) {
        // Reads the provider, maps its directory uuids to broker directory internal ids, keeps
        // only configs whose provisioning changed, updates their retention period, and reads them
        // back for the response.
        return identityProviderService.getIdentityProvider(
                        tenantId,
                        retentionPeriodBulkUpdateRequest.getIdentityProviderId(),
                        Boolean.FALSE)
                .thenCompose(identityProvider -> {
                    // A provider without directories fails the future with
                    // RetentionPeriodBulkUpdateException naming that provider.
                    if (CollectionUtils.isEmpty(identityProvider.getDirectoryIds())) {
                        throw RetentionPeriodBulkUpdateException
                                .withMissingDirectoryIds(retentionPeriodBulkUpdateRequest.getIdentityProviderId());
                    }
                    return brokerDirectoryService.getByTenantIdAndDirectoryIds(tenantId,
                            identityProvider.getDirectoryIds());
                })
                .thenCompose(brokerDirectoryInternalIds ->
                        ldapDirectoryConfigDataService.getDirectoryConfigIdsWhenProvisioningChanged(
                                tenantId, brokerDirectoryInternalIds))
                .thenCompose(dirConfigIds -> {
                    // The update is joined before the read-back so the read sees the new period;
                    // only configs already holding the requested period are reported.
                    ldapDirectoryConfigDataService.updateRetentionPeriodForDirConfigIds(tenantId, dirConfigIds,
                            retentionPeriodBulkUpdateRequest.getRetentionPeriod()).join();
                    return ldapDirectoryConfigDataService.getByTenantIdAndUuidInAndRetentionPeriod(
                            tenantId, dirConfigIds, retentionPeriodBulkUpdateRequest.getRetentionPeriod())
                            .thenApply(updatedDirectoryConfigurations -> {
                                LdapDirectoryConfig ldapDirectoryConfig = updatedDirectoryConfigurations.stream()
                                        .findFirst().orElse(null);
                                // The response period is parsed from the first config read back,
                                // e.g. "P14D" gives 14 days, and is null when nothing matched.
                                return new RetentionPeriodBulkUpdateResponse()
                                        .withDirectoryConfigurationIds(updatedDirectoryConfigurations.stream()
                                                .map(LdapDirectoryConfig::getUuid)
                                                .collect(Collectors.toList()))
                                        .withRetentionPeriod(ldapDirectoryConfig != null && ldapDirectoryConfig.getRetentionPeriod() != null ?
                                                Period.parse(ldapDirectoryConfig.getRetentionPeriod()) : null)
                                        .withIdentityProviderId(retentionPeriodBulkUpdateRequest.getIdentityProviderId());
                            });
                });
    }

    @Override
    public CompletableFuture<Void> processExpiredDirectorySwitchProvisioning() {
        // Page 0 is read first; the paginated helper decides whether to move on.
        return processExpiredDirectoryPaginated(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<Directory> getBrokerDirectoryFromInternalId(final String tenantId,
                                                                         LdapDirectoryConfig ldapDirectoryConfig) {
        // Same null rule as getBrokerDirectoryUuidFromInternalId, but returns the Directory
        // instead of just its uuid.
        if (ldapDirectoryConfig.getBrokerDirectoryInternalId() == null) {
            return CompletableFuture.completedFuture(null);
        }
        return brokerDirectoryService
                .getByInternalId(tenantId, ldapDirectoryConfig.getBrokerDirectoryInternalId());
    }

    /**
     * Handles 10 configs with a migration status per page, all at once. Only after the whole page
     * finishes does it read the next page, or the same page again if any config on it was cleared,
     * and it stops at the first empty page.
     */
    private CompletableFuture<Void> processExpiredDirectoryPaginated(int pageNumber) {
        // Ten configs per page. Pages are read one after another; the recursion continues inside
        // thenCompose until an empty page is found.
        return ldapDirectoryConfigDataService.getAllByMigrationStatusNotNull(pageNumber, 10)
                .thenCompose(ldapDirectoryConfigList -> {
                            log.info("Getting all ldap directory configurations with pageNumber {}", pageNumber);
                            if (CollectionUtils.isEmpty(ldapDirectoryConfigList)) {
                                log.info("There are no ldap directory configurations with migration status");
                                return CompletableFutures.COMPLETED_VOID_FUTURE;
                            }
                            // Computed before deletions because each expired config gets its
                            // migration status cleared, which drops it from this query and moves
                            // later rows forward. Example: page 0 holds 10 configs, 3 of them
                            // expired; after clearing, the next 3 rows move into page 0, so page 0
                            // is read again instead of page 1. A failed deletion fails the whole
                            // sweep.
                            final boolean anyExpired = ldapDirectoryConfigList.stream()
                                    .anyMatch(config -> DateUtil.isExpiredRetentionPeriod(config.getRetentionPeriod(),
                                            config.getCreatedDate()));
                            List<CompletableFuture<Void>> tasks = ldapDirectoryConfigList.stream()
                                    .map(this::deleteDirectoryEntities)
                                    .toList();
                            return CompletableFuture.allOf(tasks.toArray(new CompletableFuture[0]))
                                    .thenCompose(v -> processExpiredDirectoryPaginated(anyExpired ? pageNumber : pageNumber + 1));
                        }
                );
    }

    /**
     * Users go first, then groups, and the migration status is cleared last, so a config leaves
     * the sweep only after its migrating users and groups are deleted. Configs that have not
     * expired are left as they are.
     */
    private CompletableFuture<Void> deleteDirectoryEntities(LdapDirectoryConfig ldapDirectoryConfig) {
        if (DateUtil.isExpiredRetentionPeriod(ldapDirectoryConfig.getRetentionPeriod(),
                ldapDirectoryConfig.getCreatedDate())) {
            log.info("Start deleting entities for expired provisioning change directory {}", ldapDirectoryConfig.getUuid());
            return userService.deleteAllWithProvisioningStatusMigrating(ldapDirectoryConfig.getTenantId(),
                            ldapDirectoryConfig.getBrokerDirectoryInternalId())
                    .thenCompose(v -> groupService.deleteAllWithProvisioningStatusMigrating(ldapDirectoryConfig.getTenantId(),
                            ldapDirectoryConfig.getBrokerDirectoryInternalId()))
                    .thenCompose(v -> ldapDirectoryConfigDataService.updateMigrationStatus(
                            ldapDirectoryConfig.getUuid(), null));
        }
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    // Compare domains irrespective of case.
    public boolean validateDomainMatch(LdapDirectoryConfig ldapDirConfig, String userDomain, String tenantId) {
        // Reloads the config by uuid without decrypting its password, loads its broker directory,
        // and blocks until both are done. Null domains count as none, and a null user domain stays
        // null after lowerCase, so it never matches. Example: a stored name EXAMPLE.COM matches a
        // user domain of example.com.
        log.info("Validating if LDAP directory config's {} domain is the same as the user's domain {}", ldapDirConfig.getId(), userDomain);
        return getWithoutPasswordDecrypt(tenantId, ldapDirConfig.getUuid())
                .thenCompose(dirConfId -> brokerDirectoryService
                        .getByInternalId(tenantId, dirConfId.get().getBrokerDirectoryInternalId()))
                .thenApply(directory -> Optional.ofNullable(directory.getDomains())
                        .orElse(Collections.emptySet())
                        .stream()
                        .map(domain -> domain.getName().toLowerCase())
                        .toList()
                        .contains(StringUtils.lowerCase(userDomain)))
                .join();
    }


    private CompletableFuture<Void> deleteIdentityProvider(final String tenantId,
                                                           final UUID idpId, IdentityProvider identityProvider) {

        // The auth type is read before anything changes, so it can be passed to the rule set
        // update.
        IdpAuthType authType = accessControlRuleSetService
                .getFirstAuthType(identityProvider.getIdpAuthTypes());
        // When a default access policy exists, it may be updated for this auth type and network,
        // and the value that update returns is kept for rollback; with no policy, null is kept.
        // The provider is deleted afterwards, and a failed delete is turned into an Optional so it
        // can be examined.
        return accessControlRuleSetService.getBrokerDefaultAccessPolicy(tenantId)
                .thenComposeAsync(defaultPolicyRuleSetOpt -> defaultPolicyRuleSetOpt
                        .map(defaultPolicyRuleSet -> accessControlRuleSetService
                                .updateRuleSetIfNeeded(tenantId, authType,
                                        accessControlRuleSetService.getIdpOrgNetworkUuid(identityProvider),
                                        defaultPolicyRuleSet))
                        .orElse(CompletableFuture.completedFuture(null)), executor)
                .thenComposeAsync(initialDefaultPolicyRuleSet -> identityProviderService
                        .deleteIdentityProviderById(tenantId, idpId)
                        .thenApply(ignore -> Optional.<Throwable>empty())
                        .exceptionally(cause -> {
                            // The cleansed cause is what gets logged and then checked for
                            // AuthMethodInUseException.
                            Throwable causeCleansed = ExceptionUtils.cleanseTop(cause);
                            log.error("Exception occurred while trying to delete IdP with ID '{}'.", idpId,
                                    causeCleansed);
                            return Optional.of(causeCleansed);
                        })
                        .thenComposeAsync(exOpt -> exOpt.map(exception -> {
                            // AuthMethodInUseException is passed on unchanged. Any other failure
                            // rolls back the rule set when one was kept, and then throws
                            // BrokerIdPRuleSetRuntimeException whatever the rollback result; with
                            // nothing kept, it throws that exception at once.
                            if (exception instanceof AuthMethodInUseException) {
                                throw (AuthMethodInUseException) exception;
                            }
                            return Optional.ofNullable(initialDefaultPolicyRuleSet)
                                    .map(ruleSet -> accessControlRuleSetService
                                            .rollbackRuleSetUpdate(tenantId, ruleSet)
                                            .handle((response, cause) -> throwBrokerRuntimeException()))
                                    .orElseThrow(BrokerIdPRuleSetRuntimeException::new);
                        }).orElse(CompletableFutures.COMPLETED_VOID_FUTURE), executor), executor);
    }

    /**
     * Declared to return Void so it fits the handle callback after a rollback, but it always
     * throws.
     */
    private Void throwBrokerRuntimeException() {
        throw new BrokerIdPRuleSetRuntimeException();
    }

}
