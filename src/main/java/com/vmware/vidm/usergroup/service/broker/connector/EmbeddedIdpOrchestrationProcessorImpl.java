/*
 * Creates an LDAP directory configuration and then, through a chain of CompletableFuture stages,
 * wires it to a new broker directory, an embedded LDAP identity provider and default attribute
 * mappings, returning the config's UUID. The first flow runs create, convert, fetch domains,
 * validate, build and configure the broker directory, update the config with the broker
 * directory's internal id, associate with an IdP, then save mappings. One UUID, brokerDirId, is
 * made per call and shared by the broker directory and the IdP's directory list. A failing stage
 * deletes the created config through rollback before it rethrows. The second flow only creates the
 * config and saves default mappings.
 */
package com.vmware.vidm.usergroup.service.broker.connector;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfigurationDomains;
import com.vmware.vidm.dirsynclib.sync.DirectoryDomainsService;
import com.vmware.vidm.federation.broker.BrokerIdentityProvidersService;
import com.vmware.vidm.federation.datastore.entity.IdentityProviderDb;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpEmbeddedProfile;
import com.vmware.vidm.federation.datastore.model.IdpType;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.usergroup.datastore.entity.DirectoryDb;
import com.vmware.vidm.usergroup.datastore.entity.SyncClientConfigurationDb;
import com.vmware.vidm.usergroup.exceptions.connector.BrokerDirectoryCreationException;
import com.vmware.vidm.usergroup.exceptions.connector.DefaultAttributeMappingsCreationException;
import com.vmware.vidm.usergroup.exceptions.connector.EmbeddedIdpAssociationException;
import com.vmware.vidm.usergroup.exceptions.connector.LdapConvertDirectoryConfigurationException;
import com.vmware.vidm.usergroup.exceptions.connector.LdapDirectoryConfigurationUpdateException;
import com.vmware.vidm.usergroup.exceptions.connector.LdapDomainsRetrievalException;
import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfileResult;
import com.vmware.vidm.usergroup.model.business.AttributeMapping;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.DirectorySourceType;
import com.vmware.vidm.usergroup.model.business.DirectoryType;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.service.AttributeMappingService;
import com.vmware.vidm.usergroup.service.broker.BrokerDirectoryService;
import com.vmware.vidm.usergroup.service.broker.DirectoryDomainsValidator;
import com.vmware.vidm.usergroup.util.ExceptionMessageResolver;
import com.vmware.vidm.usergroup.util.LdapDirectoryConfigurationConverterUtils;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EmbeddedIdpOrchestrationProcessorImpl implements EmbeddedIdpOrchestrationProcessor {
    private static final Logger log = LoggerFactory.getLogger(EmbeddedIdpOrchestrationProcessorImpl.class);
    /**
     * Passed as the connectivity flag to create in both flows; the later update call passes false
     * instead, so the link to the broker directory is saved without a second connection test.
     */
    private static final boolean MUST_CONNECT_TO_AD_BEFORE_CREATION = true;
    /**
     * Both templates take the config UUID through logError.
     */
    private static final String RETRIEVAL_FOR_LDAP_DIRECTORY_WITH_ID_FAILED = "The domains retrieval for LDAP directory with id {} failed.";
    private static final String CONVERT_LDAP_DIRECTORY_CONFIG_WITH_ID_FAILED = "Converts an LDAP directory configuration to a Directory Configuration with id {} failed.";
    private final LdapDirectoryConfigService ldapDirectoryConfigService;
    private final DirectoryDomainsService directoryDomainsService;
    private final DirectoryDomainsValidator directoryDomainsValidator;
    private final BrokerDirectoryService brokerDirectoryService;
    private final AttributeMappingService attributeMappingService;
    private final IdentityProviderService identityProviderService;
    /**
     * Used only to create a new embedded IdP when the tenant has no IdP of type LDAP; reads and
     * updates of existing IdPs go through identityProviderService.
     */
    private final BrokerIdentityProvidersService brokerIdentityProvidersManagement;
    private final ExceptionMessageResolver exceptionMessageResolver;
    /**
     * Every *Async stage in this class runs on this executor. The stages without Async
     * (exceptionally, thenApply) run on whichever thread completes the stage before them, or on
     * the calling thread if it has already completed.
     */
    private final ContextPassingExecutor executor;

    /**
     * The executor is chosen by qualifier name; every other dependency is injected by type.
     */
    @Autowired
    public EmbeddedIdpOrchestrationProcessorImpl(LdapDirectoryConfigService ldapDirectoryConfigService,
                                                 DirectoryDomainsService directoryDomainsService,
                                                 DirectoryDomainsValidator directoryDomainsValidator,
                                                 BrokerDirectoryService brokerDirectoryService,
                                                 AttributeMappingService attributeMappingService,
                                                 IdentityProviderService identityProviderService,
                                                 BrokerIdentityProvidersService brokerIdentityProvidersManagement,
                                                 ExceptionMessageResolver exceptionMessageResolver,
                                                 @Qualifier("businessOperationsExecutorUgs")
                                                         ContextPassingExecutor executor) {
        this.ldapDirectoryConfigService = ldapDirectoryConfigService;
        this.directoryDomainsService = directoryDomainsService;
        this.directoryDomainsValidator = directoryDomainsValidator;
        this.brokerDirectoryService = brokerDirectoryService;
        this.attributeMappingService = attributeMappingService;
        this.identityProviderService = identityProviderService;
        this.brokerIdentityProvidersManagement = brokerIdentityProvidersManagement;
        this.exceptionMessageResolver = exceptionMessageResolver;
        this.executor = executor;
    }

    /**
     * Orchestrates LDAP dir config creation and embedded Idp setup for the same
     */
    @Override
    public CompletableFuture<UUID> orchestrateEmbeddedIdpSetup(@Valid LdapDirectoryConfig directoryConfig, LdapDirectorySyncProfileResult syncProfileConfig, String tenantId) {

        // The id of this flow's broker directory, which the IdP association steps below use too.
        final UUID brokerDirId = UUID.randomUUID();
        // Creates the config first, with a connectivity check. Every later failure deletes it
        // again through rollback, so no half-built config is left behind. The caller's UUID is
        // kept when present, otherwise a random one is used.
        return this.ldapDirectoryConfigService.create(directoryConfig.withUuid(populateLdapDirConfigId(directoryConfig)),
                        syncProfileConfig, MUST_CONNECT_TO_AD_BEFORE_CREATION)
                .thenComposeAsync(createdConfig -> {
                    // Declared outside the try so that a conversion failure is handled and rolled
                    // back before any domain lookup starts.
                    DirectoryConfiguration directoryConfiguration;
                    try {
                        directoryConfiguration = LdapDirectoryConfigurationConverterUtils
                                .mapToConfigurationBasedOnType(createdConfig);
                    } catch (Exception exception){
                        // Only the base DN goes into the thrown exception; the conversion error
                        // itself is not passed on to it.
                        logError(CONVERT_LDAP_DIRECTORY_CONFIG_WITH_ID_FAILED, directoryConfig);
                        rollback(createdConfig);
                        throw LdapConvertDirectoryConfigurationException
                                .withLdapDirectoryBaseDn(directoryConfig.getBaseDN());
                    }

                    // attempt to fetch domains for directory config
                    try {
                        // This try only catches exceptions thrown while getDomains builds its
                        // future. Failures inside the asynchronous stages below go through the
                        // exceptionally handlers instead.
                        return directoryDomainsService.getDomains(directoryConfiguration)
                                .thenComposeAsync(result -> {
                                    // An empty domain list counts as a failed retrieval: the
                                    // config is deleted and LdapDomainsRetrievalException is
                                    // raised.
                                    if (result.getDomains().isEmpty()) {
                                        logError(RETRIEVAL_FOR_LDAP_DIRECTORY_WITH_ID_FAILED, createdConfig);
                                        rollback(createdConfig);
                                        throw LdapDomainsRetrievalException.withLdapDirectoryBaseDn(createdConfig.getBaseDN());
                                    }
                                    // The lambda must return a stage for thenComposeAsync, so the
                                    // non-empty result is wrapped in an already completed future.
                                    return CompletableFuture.completedFuture(result);
                                }, executor)
                                .exceptionally(ex -> {
                                    logError(RETRIEVAL_FOR_LDAP_DIRECTORY_WITH_ID_FAILED, createdConfig);
                                    rollback(createdConfig);
                                    throw LdapDomainsRetrievalException.withLdapDirectoryBaseDn(createdConfig.getBaseDN());
                                })
                                // attempt to validate domains for directory config
                                .thenApplyAsync(result -> {
                                    // The validator turns the retrieval result into the
                                    // DirectoryConfigurationDomains that initializeBrokerDirectory
                                    // takes.
                                    try {
                                        return directoryDomainsValidator.resolveAndValidateDomains(createdConfig, result);
                                    } catch (RuntimeException e) {
                                        // The validator's own exception is rethrown unchanged
                                        // after the rollback, so callers see its type rather than
                                        // LdapDomainsRetrievalException.
                                        rollback(createdConfig);
                                        throw e;
                                    }
                                }, executor)
                                .thenApplyAsync(domains -> {
                                    // Any runtime failure while building the broker directory ends
                                    // here and becomes LdapDomainsRetrievalException with the
                                    // config's base DN. That includes the "Empty Domains found"
                                    // exception and the NullPointerException for a domain without
                                    // a name from initializeBrokerDirectory.
                                    try {
                                        return initializeBrokerDirectory(domains, tenantId, brokerDirId);
                                    } catch (RuntimeException e) {
                                        logError(RETRIEVAL_FOR_LDAP_DIRECTORY_WITH_ID_FAILED, createdConfig);
                                        rollback(createdConfig);
                                        throw LdapDomainsRetrievalException.withLdapDirectoryBaseDn(createdConfig.getBaseDN());
                                    }
                                }, executor);
                    } catch (Exception exception) {
                        // Reached only when getDomains throws synchronously. Once the future
                        // exists, the failures travel through the chain and never reach this
                        // catch.
                        log.error("getDomains failed", exception);
                        rollback(createdConfig);
                        throw LdapDomainsRetrievalException.withLdapDirectoryBaseDn(createdConfig.getBaseDN());
                    }
                }, executor)
                /* attempt to create the broker directory associated with new directory config
                 */
                .thenComposeAsync(brokerDirectory -> this.brokerDirectoryService.configureDirectory(brokerDirectory)
                        .exceptionally(ex -> {
                            // The created config from the first stage is out of scope here, so
                            // logging and rollback use the caller's directoryConfig from this
                            // stage on. The handler sits on configureDirectory's own future, so a
                            // failure from an earlier stage skips this whole stage and is not
                            // rolled back again here.
                            logError("The configuration of a Broker directory for LDAP directory config with id {} failed.", directoryConfig);
                            rollback(directoryConfig);
                            // The name comes from the unsaved BrokerDirectory built in the
                            // previous stage. The cause's localized message is added to the
                            // exception.
                            throw BrokerDirectoryCreationException.withBrokerDirectoryName(brokerDirectory.getDirectory().getName(),
                                    this.exceptionMessageResolver.resolveLocalizedMessage(ex));
                        }), executor)
                /* attempt association of LDAP Dir config with broker directory
                 */
                .thenComposeAsync(savedBrokerDirectory ->
                        this.ldapDirectoryConfigService.update(directoryConfig.withBrokerDirectoryInternalId(
                                savedBrokerDirectory.getDirectory().getInternalId()), null, false)
                                .exceptionally(ex -> {
                                    // No id is logged here; the exception thrown below carries the
                                    // config UUID.
                                    log.error("The association of the LDAP directory configuration with the Broker directory failed.");
                                    rollback(directoryConfig);
                                    throw LdapDirectoryConfigurationUpdateException.withLdapDirectoryConfigId(directoryConfig.getUuid());
                                }), executor)
                /* attempt association of LDAP Dir config with embedded idp, if need be create a new embedded idp
                 */
                .thenComposeAsync(config -> associateLdapDirConfigWithIdp(config, brokerDirId), executor)
                /* attempt to add default attribute mappings
                 */
                .thenComposeAsync(this::addDefaultAttributeMappings, executor)
                .thenApplyAsync(result -> directoryConfig.getUuid(), executor);
    }

    /**
     * Configure existing directory entity for new ldap service
     */
    @Override
    public CompletableFuture<UUID> orchestrateLdapSetupWithExistingDirectory(final LdapDirectoryConfig directoryConfig, final String tenantId) {
        // Unlike the embedded IdP flow, this creates no broker directory or IdP. It passes no sync
        // profile, then generates and saves default attribute mappings under the new config's
        // tenant and UUID.
        return this.ldapDirectoryConfigService.create(directoryConfig.withUuid(populateLdapDirConfigId(directoryConfig)), null, MUST_CONNECT_TO_AD_BEFORE_CREATION)
                .thenApplyAsync(ldapDirectoryConfig -> {
                    // Tenant and UUID come from the created config, so the mappings belong to the
                    // stored record.
                    String tenantLdapDirectoryConfig = ldapDirectoryConfig.getTenantId();
                    UUID ldapDirectoryConfigUuid = ldapDirectoryConfig.getUuid();
                    // join blocks this executor thread until generation finishes; a failure there
                    // fails this stage with a CompletionException.
                    List<AttributeMapping> defaultAttributeMapping = attributeMappingService.generateDefaultAttributeMapping(tenantLdapDirectoryConfig,
                            ldapDirectoryConfigUuid).join();
                    return Pair.of(ldapDirectoryConfig, defaultAttributeMapping);
                }, executor)
                .thenApply(pairOfLdapDirectoryConfigAndAttributeMappings ->
                        attributeMappingService.save(pairOfLdapDirectoryConfigAndAttributeMappings.getLeft().getTenantId(),
                        pairOfLdapDirectoryConfigAndAttributeMappings.getLeft().getUuid(), pairOfLdapDirectoryConfigAndAttributeMappings.getRight()))
                .thenApplyAsync(result -> directoryConfig.getUuid(), executor);
    }
    /**
     * The pattern must hold exactly one {} placeholder, which is filled with the config's UUID.
     */
    private static void logError(String retrievalForLdapDirectoryWithIdFailed, LdapDirectoryConfig directoryConfig) {
        // The pattern's single {} is filled by SLF4J with the UUID; a null UUID is logged as
        // "null".
        log.error(retrievalForLdapDirectoryWithIdFailed, directoryConfig.getUuid());
    }

    /**
     * brokerDirId is the id given to the broker directory of the same flow. Only the first IdP of
     * type LDAP is used. When there is none, a new one is created for this broker directory.
     */
    private CompletableFuture<LdapDirectoryConfig> associateLdapDirConfigWithIdp(LdapDirectoryConfig ldapDirectoryConfig,
                                                                                 UUID brokerDirId) {
        // Configs not used for authentication skip all IdP handling and pass through unchanged.
        if (!ldapDirectoryConfig.getUseForAuthentication()) {
            return CompletableFuture.completedFuture(ldapDirectoryConfig);
        }

        // A failure to list the tenant's IdPs deletes the config and raises
        // EmbeddedIdpAssociationException.
        return this.identityProviderService.getIdentityProviders(ldapDirectoryConfig.getTenantId(), Boolean.TRUE, Boolean.TRUE)
                .exceptionally(ex -> {
                    // The handler is attached only to the listing future, so failures in the
                    // create or update branch below go to their own handlers.
                    log.error("Fetching all IdPs for tenant {} failed.", ldapDirectoryConfig.getTenantId());
                    rollback(ldapDirectoryConfig);
                    throw EmbeddedIdpAssociationException.forFailureToRetrieveIdpsForTenant(ldapDirectoryConfig.getTenantId());
                }).thenComposeAsync(brokerIdentityProviderList -> {
                    // The service decides the order of the list, so with several LDAP IdPs the one
                    // it lists first gets the directory.
                    IdentityProvider embeddedIdp = brokerIdentityProviderList.stream()
                            .filter(idp -> idp.getIdpType().equals(IdpType.LDAP))
                            .findFirst().orElse(null);
                    if (null == embeddedIdp) {
                        log.info("Trying to create an embedded IdP for LDAP directory config {}", ldapDirectoryConfig.getUuid());
                        // join waits on this executor thread for the new IdP before the chain
                        // continues.
                        try {
                            // join wraps a failed create in CompletionException, a
                            // RuntimeException, so the catch below handles it like a synchronous
                            // failure.
                            return CompletableFuture.completedFuture(
                                    this.brokerIdentityProvidersManagement.createIdentityProvider(createBrokerIdentityProvider(ldapDirectoryConfig.getTenantId(), brokerDirId)).join()
                                            .getIdentityProvider()
                            );
                        } catch (RuntimeException e) {
                            log.error("Creating an embedded IdP for tenant {} failed.", ldapDirectoryConfig.getTenantId());
                            rollback(ldapDirectoryConfig);
                            // The exception carries the config UUID, not the tenant id that is
                            // logged.
                            throw EmbeddedIdpAssociationException.forFailedAssociationWithIdp(ldapDirectoryConfig.getUuid());
                        }
                    } else {
                        // The IdP is fetched again by id so that its full directory list is
                        // updated, not the list entry.
                        return identityProviderService.getIdentityProvider(ldapDirectoryConfig.getTenantId(),
                                        embeddedIdp.getIdpId(), Boolean.TRUE)
                                .thenComposeAsync(fetchedIdp -> {
                                    // Adding brokerDirId links the new broker directory to the
                                    // existing IdP; the directories it already lists are kept.
                                    List<UUID> directoryList = fetchedIdp.getDirectoryIds();
                                    // getDirectoryIds must return a modifiable list. If add
                                    // throws, the handler below deletes the config and raises
                                    // EmbeddedIdpAssociationException.
                                    directoryList.add(brokerDirId);
                                    fetchedIdp.setDirectoryIds(directoryList);
                                    // The update's future becomes this stage's result; its value
                                    // is dropped later, where the chain maps to the config.
                                    return identityProviderService.updateIdentityProvider(fetchedIdp);
                                }, executor)
                                .exceptionally(ex -> {
                                    log.error("The association of an existing embedded IdP for tenant {} with the new Broker directory failed.",
                                            ldapDirectoryConfig.getTenantId());
                                    rollback(ldapDirectoryConfig);
                                    throw EmbeddedIdpAssociationException.forFailedAssociationWithIdp(ldapDirectoryConfig.getUuid());
                                });
                    }
                }, executor)
                .thenApplyAsync(ignore -> ldapDirectoryConfig, executor);
    }

    /**
     * Generation or save failure deletes the config and raises
     * DefaultAttributeMappingsCreationException with the localized cause. On success the config
     * passes through unchanged.
     */
    private CompletableFuture<LdapDirectoryConfig> addDefaultAttributeMappings(LdapDirectoryConfig ldapDirectoryConfig) {
        // generateDefaultAttributeMapping returns a future; its mappings are then saved under the
        // same tenant and config UUID.
        return this.attributeMappingService.generateDefaultAttributeMapping(ldapDirectoryConfig.getTenantId(), ldapDirectoryConfig.getUuid())
                .thenApply(defaultAttributeMappings -> this.attributeMappingService.save(ldapDirectoryConfig.getTenantId(), ldapDirectoryConfig.getUuid(),
                        defaultAttributeMappings))
                .exceptionally(ex -> {
                    // The config name is logged as the broker directory name, matching what the
                    // exception below carries.
                    log.error("Creating default attribute mappings for broker directory {} failed.", ldapDirectoryConfig.getName());
                    rollback(ldapDirectoryConfig);
                    throw DefaultAttributeMappingsCreationException.withBrokerDirectoryName(
                            ldapDirectoryConfig.getName(), this.exceptionMessageResolver.resolveLocalizedMessage(ex));
                })
                .thenApply(savedAttributeMappings -> ldapDirectoryConfig);
    }

    /**
     * Keeps a caller-supplied UUID so a retried request can reuse its id; a null UUID is replaced
     * by a random one.
     */
    private UUID populateLdapDirConfigId(LdapDirectoryConfig directoryConfig) {
        return directoryConfig.getUuid() != null ? directoryConfig.getUuid() : UUID.randomUUID();
    }

    /**
     * The default domain is whichever domain the set's iterator yields first. A domain with a null
     * name fails requireNonNull with NullPointerException.
     */
    private BrokerDirectory initializeBrokerDirectory(DirectoryConfigurationDomains dirConfigDomains, String tenantId,
                                                      UUID brokerDirId) {
        // The set is mapped here only to test for emptiness and to choose the default domain;
        // initializeDirectory maps it again for the directory's own domains.
        Set<Domain> domains = DirectoryDomainsValidator.mapToBrokerDomains(dirConfigDomains);
        // Non-empty input such as two domains yields a directory with both and, as default,
        // whichever the set returns first.
        if (!domains.isEmpty()) {
            return new BrokerDirectory()
                    .withDirectory(initializeDirectory(dirConfigDomains, tenantId, brokerDirId))
                    .withSyncClientConfiguration(new SyncClientConfigurationDb()
                            .withTenantId(tenantId)
                            .withDefaultDomain(Objects.requireNonNull(domains.stream()
                                    .findFirst()
                                    .map(Domain::getName)
                                    .orElse(null))));
        } else {
            // Reached when the retrieved domains map to no broker domains.
            throw LdapDomainsRetrievalException.withLdapDirectoryBaseDn("Empty Domains found");
        }
    }

    /**
     * The name gets seven random digits, e.g. "LdapAssociatedDirectory_0482913", so only 10^7
     * distinct names exist.
     */
    private Directory initializeDirectory(DirectoryConfigurationDomains dirConfigDomains, String tenantId, UUID brokerDirId) {
        // The id is brokerDirId, the same value later added to the IdP's directory list, which
        // makes that link valid before the directory is saved.
        return new DirectoryDb()
                .withId(brokerDirId)
                .withTenantId(tenantId)
                .withName("LdapAssociatedDirectory" + "_" + RandomStringUtils.randomNumeric(7))
                .withType(DirectoryType.PROVISIONED)
                .withSource(DirectorySourceType.LDAP)
                .withDomains(DirectoryDomainsValidator.mapToBrokerDomains(dirConfigDomains))
                .withTenantIdOnDomains();
    }

    /**
     * The returned future is not waited on.
     */
    private void rollback(LdapDirectoryConfig ldapDirectoryConfig) {
        // The delete is started and the method returns at once, so the exception thrown after a
        // rollback can reach the caller before the delete completes, and a failed delete is not
        // reported here.
        ldapDirectoryConfigService.delete(ldapDirectoryConfig);
    }

    /**
     * The new IdP lists only brokerDirId. List.of makes that list unmodifiable. Users are
     * identified by the ExternalId attribute.
     */
    private IdentityProvider createBrokerIdentityProvider(String tenantId, UUID brokerDirId) {
        // The name follows the same seven-digit pattern as the directory, e.g.
        // "EmbeddedIdp_3051472"; the type LDAP is what the lookup in associateLdapDirConfigWithIdp
        // filters on, so later flows for the tenant reuse this IdP.
        return new IdentityProviderDb()
                .withTenantId(tenantId)
                .withIdpName("EmbeddedIdp" + "_" + RandomStringUtils.randomNumeric(7))
                .withIdpType(IdpType.LDAP)
                .withDirectoryIds(List.of(brokerDirId))
                .withIdpEmbeddedProfile(new IdpEmbeddedProfile().withInternalUserIdentifierAttribute("ExternalId"));
    }
}
