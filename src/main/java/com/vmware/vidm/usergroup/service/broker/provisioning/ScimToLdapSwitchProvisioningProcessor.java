/*
 * Handles a switch from SCIM to LDAP provisioning for a directory that already exists, building on
 * the shared LDAP switch processor. handleProvisioningSwitchToExistingDirectory checks that the
 * requested target domain matches the directory's domains and updates the directory with LDAP
 * properties. It then creates an LDAP directory configuration through the embedded IdP
 * orchestration, updates the identity provider and starts an asynchronous refresh of user and
 * group provisioning statuses. Each completed step is recorded in the tracker, and the stages run
 * on the injected executor and are joined at the end. Identity provider patching is delegated
 * unchanged to the base class's LDAP patch logic.
 */
package com.vmware.vidm.usergroup.service.broker.provisioning;

import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.usergroup.datastore.DirectoryDomainDataService;
import com.vmware.vidm.usergroup.datastore.DirectorySwitchProvisioningDataService;
import com.vmware.vidm.usergroup.exceptions.connector.LdapDomainsMismatchException;
import com.vmware.vidm.usergroup.exceptions.connector.LdapDomainsRetrievalException;
import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectoriesConfigurationTO;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningOperationTracker;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningRequest;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningResponse;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerIdentityProviderTO;
import com.vmware.vidm.usergroup.model.broker.provisioning.DirectoryConfigMigrationStatus;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.service.DirectoryService;
import com.vmware.vidm.usergroup.service.SyncClientConfigurationService;
import com.vmware.vidm.usergroup.service.UserGroupProvisioningMigrationService;
import com.vmware.vidm.usergroup.service.broker.DirectoryDomainsValidator;
import com.vmware.vidm.usergroup.service.broker.connector.EmbeddedIdpOrchestrationProcessor;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectoryConfigService;
import com.vmware.vidm.usergroup.transformers.BrokerDirectorySwitchProvisioningTransformer;
import com.vmware.vidm.usergroup.transformers.DirectoryTransformer;
import com.vmware.vidm.usergroup.transformers.OAuth2ClientTransformer;
import com.vmware.vidm.usergroup.util.BrokerDirectorySwitchProvisioningUtils;
import com.vmware.vidm.usergroup.util.LdapDirectoryConfigurationConverterUtils;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * Spring component whose collaborators, apart from the directory transformer, are held by the base
 * class, including the domain validator, orchestration processor, directory service and executor.
 */
@Component
public class ScimToLdapSwitchProvisioningProcessor extends LdapSwitchProvisioningProcessor {

    private static final Logger log =
            LoggerFactory.getLogger(ScimToLdapSwitchProvisioningProcessor.class);

    /**
     * Used only to apply the LDAP directory properties before the directory update.
     */
    private final DirectoryTransformer directoryTransformer;

    @Autowired
    public ScimToLdapSwitchProvisioningProcessor(final SyncClientConfigurationService syncClientConfigurationService,
                                                 final OAuth2ClientService oAuth2ClientService,
                                                 final IdentityProviderService identityProviderService,
                                                 final BrokerDirectorySwitchProvisioningTransformer directorySwitchProvisioningTransformer,
                                                 final MessageSource messageSource,
                                                 final DirectoryDomainsValidator directoryDomainsValidator,
                                                 @Qualifier("businessOperationsExecutorFederation") final ContextPassingExecutor executor,
                                                 final UserGroupProvisioningMigrationService userGroupProvisioningMigrationService,
                                                 final LdapDirectoryConfigService ldapDirectoryConfigService,
                                                 final DirectoryDomainDataService directoryDomainDataService,
                                                 final OAuth2ClientTransformer oAuth2ClientTransformer,
                                                 final EmbeddedIdpOrchestrationProcessor embeddedIdpOrchestrationProcessor,
                                                 final DirectoryTransformer directoryTransformer,
                                                 final DirectoryService directoryService,
                                                 final DirectorySwitchProvisioningDataService directorySwitchProvisioningDataService,
                                                 final EntityFactory entityFactory) {
        super(syncClientConfigurationService, oAuth2ClientService, identityProviderService, directorySwitchProvisioningTransformer,
                messageSource, directoryDomainsValidator, executor, userGroupProvisioningMigrationService,
                ldapDirectoryConfigService, directoryDomainDataService, oAuth2ClientTransformer,
                embeddedIdpOrchestrationProcessor, directorySwitchProvisioningDataService, entityFactory,
                directoryService);
        this.directoryTransformer = directoryTransformer;
    }

    /**
     * Blocks on join, so any stage failure reaches the caller as a CompletionException and later
     * stages never run. The result combines the new configuration id, the directory id and the
     * domain resolved from the configuration type and the global catalog mode.
     */
    @Override
    protected BrokerDirectorySwitchProvisioningResponse.BrokerDirectoryConfiguration handleProvisioningSwitchToExistingDirectory(
            final BrokerDirectoriesConfigurationTO brokerDirectoriesConfiguration,
            final BrokerDirectory brokerDirectory,
            final BrokerDirectorySwitchProvisioningRequest request,
            final BrokerDirectorySwitchProvisioningOperationTracker tracker) {
        String tenantId = request.getTenantId();
        UUID directoryId = brokerDirectory.getDirectory().getId();
        // The target domain comes from the directory part of the configuration, while global
        // catalog mode is read from the request's configuration.
        String targetDomain = brokerDirectoriesConfiguration.getDirectory().getTargetDomain();
        boolean isGlobalCatalog = BrokerDirectorySwitchProvisioningUtils.isGlobalCatalogMode(request.getDirectoriesConfiguration());

        // At this stage domain already must exist for the existing directory but we anyway want to validate
        // that the configuration also refers to the same domain name
        DirectoryConfiguration directoryConfiguration =
                LdapDirectoryConfigurationConverterUtils.mapToConfigurationBasedOnType(brokerDirectoriesConfiguration.getLdapDirectoryConfig());

        log.info("Handle provisioning switch (SCIM to LDAP) to existing directory id {}, tenant {} and target domain {}",
                directoryId, tenantId, targetDomain);

        // The match is checked against the domains already stored on the directory, and the same
        // target domain is resolved again for the response at the end.
        return directoryDomainsValidator.isDomainMatch(
                        targetDomain, directoryConfiguration, isGlobalCatalog, brokerDirectory.getDirectory().getDomains())
                .thenAccept(isDomainMatch -> {
                    // Only an explicit FALSE is a mismatch, so a null result lets the switch
                    // continue.
                    if (Boolean.FALSE.equals(isDomainMatch)) {
                        throw LdapDomainsMismatchException.withMismatchDomainException(targetDomain);
                    }
                })
                .exceptionally(ex -> {
                    // The stage sees the mismatch wrapped in a CompletionException, so it is
                    // unwrapped and rethrown as itself. Every other failure, including errors
                    // while fetching domains, is turned into a retrieval exception that names the
                    // configured base DN.
                    if (ex.getCause() instanceof LdapDomainsMismatchException) {
                        throw (LdapDomainsMismatchException) ex.getCause();
                    }
                    throw LdapDomainsRetrievalException
                            .withLdapDirectoryBaseDn(brokerDirectoriesConfiguration.getLdapDirectoryConfig().getBaseDN());
                })
                .thenCompose(v -> CompletableFuture.completedFuture(directoryTransformer.
                        setRequiredLdapDirectoryProperties(
                                request.getTargetProvisioningType(),
                                brokerDirectory, null)))
                .thenComposeAsync(brokerDirectoryForUpdate -> directoryService
                        .update(brokerDirectoryForUpdate.getDirectory(), Optional.ofNullable(brokerDirectoryForUpdate.getSyncClientConfiguration())), executor)
                .thenComposeAsync(updatedDirectory -> {
                    // Capture updates related to Directory entity, if processing reaches here without exceptions it means
                    // that we updated directory to be LDAP with switched provisioning so we will not need to revert it
                    tracker.withUpdatedDirectory(updatedDirectory);
                    // Before creation of new Directory Configuration in connector service we have
                    // to update: retention period, migration status and internalId of the updated directory
                    final LdapDirectoryConfig ldapDirectoryConfig = brokerDirectoriesConfiguration.getLdapDirectoryConfig();
                    // These setters change the request's own configuration object in place, which
                    // is the same object handed to the orchestration call below. A null retention
                    // period would throw a NullPointerException at toString.
                    ldapDirectoryConfig.setBrokerDirectoryInternalId(updatedDirectory.getInternalId());
                    ldapDirectoryConfig.setRetentionPeriod(request.getRetentionPeriod().toString());
                    ldapDirectoryConfig.setMigrationStatus(DirectoryConfigMigrationStatus.IN_PROGRESS);
                    // The orchestration future is joined on the executor thread, so the
                    // configuration id is known before it is logged and tracked. The already
                    // completed future is then returned to continue the chain.
                    CompletableFuture<UUID> completableFutureOfDirectoryConfigId = embeddedIdpOrchestrationProcessor
                            .orchestrateLdapSetupWithExistingDirectory(
                                    brokerDirectoriesConfiguration.getLdapDirectoryConfig(), tenantId);
                    UUID directoryConfigurationId = completableFutureOfDirectoryConfigId.join();
                    log.info("Created LDAP directory configuration with id {}", directoryConfigurationId);
                    // Save new Directory Config id after its creation
                    tracker.trackCreatedDirectoryConfigIds(directoryConfigurationId);
                    return completableFutureOfDirectoryConfigId;
                }, executor)
                .thenApplyAsync(directoryConfigurationId ->
                        Pair.of(directoryConfigurationId,
                                // Identity provider update, joined in the next stage
                                updateIdentityProvider(brokerDirectory.getDirectory().getTenantId(),
                                        brokerDirectory.getDirectory().getId(), request.getIdentityProvider())), executor)
                .thenApply(pairOfDirConfigIdAndIdentityProvider -> {
                    // Capture updates related to Identity Provider entities, if processing reaches here without exceptions it means
                    // that we updated the identity provider so we will not need to revert it
                    tracker.withUpdatedIdentityProviders(
                            List.of(directorySwitchProvisioningTransformer
                                    .toIdentityProviderProperties(pairOfDirConfigIdAndIdentityProvider.getRight().join())));
                    // The identity provider future was joined inside the tracker call above, so
                    // the status refresh starts only after the provider update has succeeded. Its
                    // return value is not used here.
                    runAsyncTaskToUpdateUserGroupProvisioningStatuses(
                            brokerDirectory, tenantId, pairOfDirConfigIdAndIdentityProvider.getLeft());
                    // Only the configuration id continues, to build the returned configuration.
                    return pairOfDirConfigIdAndIdentityProvider.getLeft();
                })
                .thenApply(directoryConfigurationId ->
                        directorySwitchProvisioningTransformer
                                .transformToBrokerDirectoryConfiguration(
                                        directoryConfigurationId, directoryId,
                                        null,
                                        directoryDomainsValidator.resolveDomainByDirectoryType(
                                                directoryConfiguration, targetDomain, isGlobalCatalog)
                                ))
                .join();
    }

    /**
     * Uses the base class's LDAP patch unchanged, with no SCIM-specific handling.
     */
    @Override
    public IdentityProvider patchIdentityProviderAttributes(IdentityProvider currentIdp, BrokerIdentityProviderTO patchingIdentityProvider) {
        return patchLdapIdentityProviderAttributes(currentIdp, patchingIdentityProvider);
    }
}
