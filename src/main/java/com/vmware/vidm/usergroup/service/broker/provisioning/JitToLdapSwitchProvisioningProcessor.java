/*
 * Switches an existing broker directory from just-in-time provisioning to LDAP. The work is one
 * CompletableFuture chain: check that the LDAP domains match the directory's, update the type of
 * its pre-provisioned groups, create OAuth clients and a sync client configuration, update the
 * directory, create the LDAP directory configuration through the embedded IdP orchestration, then
 * update the identity provider. Each change is recorded on the shared operation tracker as it
 * happens. The directory and LDAP setup stages run on the injected executor, and the chain is
 * joined at the end, so the caller blocks until the response configuration is built.
 */
package com.vmware.vidm.usergroup.service.broker.provisioning;

import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.usergroup.datastore.DirectoryDomainDataService;
import com.vmware.vidm.usergroup.datastore.DirectorySwitchProvisioningDataService;
import com.vmware.vidm.usergroup.datastore.GroupDataService;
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
import com.vmware.vidm.usergroup.model.business.Group;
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
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Overrides two hooks of the shared LDAP switch processor: the switch to an existing directory and
 * the identity provider patch.
 */
@Component
public class JitToLdapSwitchProvisioningProcessor extends LdapSwitchProvisioningProcessor {

    private static final Logger log = LoggerFactory.getLogger(JitToLdapSwitchProvisioningProcessor.class);

    /**
     * Used to copy the target provisioning type and new sync client configuration onto the
     * directory before it is saved.
     */
    private final DirectoryTransformer directoryTransformer;
    /**
     * Reads and updates the directory's pre-provisioned groups during the switch.
     */
    private final GroupDataService groupDataService;

    /**
     * Keeps the transformer and group data service for itself and passes the rest to the parent,
     * whose parameter order differs from this constructor's.
     */
    @Autowired
    public JitToLdapSwitchProvisioningProcessor(final SyncClientConfigurationService syncClientConfigurationService,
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
                                                final GroupDataService groupDataService,
                                                final DirectorySwitchProvisioningDataService directorySwitchProvisioningDataService,
                                                final EntityFactory entityFactory) {
        super(syncClientConfigurationService, oAuth2ClientService, identityProviderService, directorySwitchProvisioningTransformer,
                messageSource, directoryDomainsValidator, executor, userGroupProvisioningMigrationService, ldapDirectoryConfigService, directoryDomainDataService,
                oAuth2ClientTransformer, embeddedIdpOrchestrationProcessor, directorySwitchProvisioningDataService, entityFactory, directoryService);
        this.directoryTransformer = directoryTransformer;
        this.groupDataService = groupDataService;
    }

    /**
     * Because of the final join, a failure in any stage reaches the caller wrapped in a
     * CompletionException rather than as a failed future.
     */
    @Override
    protected BrokerDirectorySwitchProvisioningResponse.BrokerDirectoryConfiguration handleProvisioningSwitchToExistingDirectory(final BrokerDirectoriesConfigurationTO brokerDirectoriesConfiguration,
                                                                                                                                 final BrokerDirectory brokerDirectory,
                                                                                                                                 final BrokerDirectorySwitchProvisioningRequest request,
                                                                                                                                 final BrokerDirectorySwitchProvisioningOperationTracker tracker) {
        final String tenantId = request.getTenantId();
        final UUID directoryId = brokerDirectory.getDirectory().getId();
        final String targetDomain = brokerDirectoriesConfiguration.getDirectory().getTargetDomain();
        // The global catalog flag selects both the mismatch exception thrown below and how the
        // response domain is resolved at the end.
        final boolean isGlobalCatalog = BrokerDirectorySwitchProvisioningUtils.isGlobalCatalogMode(request.getDirectoriesConfiguration());
        // The converted configuration is used twice: for the domain match and again when resolving
        // the domain for the response.
        final DirectoryConfiguration directoryConfiguration = LdapDirectoryConfigurationConverterUtils.mapToConfigurationBasedOnType(brokerDirectoriesConfiguration.getLdapDirectoryConfig());
        log.info("Handle provisioning switch (JIT to LDAP) to existing directory id {}, tenant {} and target domain {}",
                directoryId, tenantId, targetDomain);

        return directoryDomainsValidator
                .isDomainMatch(targetDomain, directoryConfiguration, isGlobalCatalog, brokerDirectory.getDirectory().getDomains())
                .thenAccept(isDomainMatch -> {
                    // Only an explicit false counts as a mismatch; a null result lets the chain
                    // carry on.
                    if (Boolean.FALSE.equals(isDomainMatch)) {
                        throw isGlobalCatalog
                                ? LdapDomainsMismatchException.withGcMismatchDomainException()
                                : LdapDomainsMismatchException.withMismatchDomainException(targetDomain);
                    }
                })
                .exceptionally(ex -> {
                    // A domain mismatch is passed on as is; any other failure means the domains could not be read
                    if (ex.getCause() instanceof LdapDomainsMismatchException) {
                        // The cause is unwrapped because exceptionally receives the
                        // CompletionException around what thenAccept threw, and the mismatch
                        // should surface as itself.
                        throw (LdapDomainsMismatchException) ex.getCause();
                    }
                    throw LdapDomainsRetrievalException.withLdapDirectoryBaseDn(brokerDirectoriesConfiguration.getLdapDirectoryConfig().getBaseDN());
                })
                .thenCompose(__ -> updateTypeForAllPreProvisionedGroup(brokerDirectory, tracker))
                .thenCompose(__ -> createOauthClientsAndSyncClientConfigurations(tenantId, directoryId,
                        brokerDirectory.getDirectory().getDomains()))
                .thenCompose(syncClientConfiguration -> CompletableFuture
                        .completedFuture(directoryTransformer.setRequiredLdapDirectoryProperties(request.getTargetProvisioningType(), brokerDirectory, syncClientConfiguration)))
                .thenComposeAsync(brokerDirectoryForUpdate ->
                        directoryService.update(brokerDirectoryForUpdate.getDirectory(), Optional.ofNullable(brokerDirectoryForUpdate.getSyncClientConfiguration())), executor)
                .thenComposeAsync(updatedDirectory -> {
                    // Recorded right after the directory update succeeds, before the LDAP
                    // configuration and identity provider stages that may still fail.
                    tracker.withUpdatedDirectory(updatedDirectory);
                    final LdapDirectoryConfig ldapDirectoryConfig = brokerDirectoriesConfiguration.getLdapDirectoryConfig();
                    // The LDAP configuration is linked through the internal id of the directory
                    // returned by the update, which is why this step comes after
                    // directoryService.update.
                    ldapDirectoryConfig.setBrokerDirectoryInternalId(updatedDirectory.getInternalId());
                    // The request's retention period is stored in its string form on the LDAP
                    // configuration.
                    ldapDirectoryConfig.setRetentionPeriod(request.getRetentionPeriod().toString());
                    // The configuration is created with its migration status already set to in
                    // progress.
                    ldapDirectoryConfig.setMigrationStatus(DirectoryConfigMigrationStatus.IN_PROGRESS);
                    // The same configuration object that was just filled in is what gets passed to
                    // the orchestration.
                    final CompletableFuture<UUID> completableFutureOfDirectoryConfigId = embeddedIdpOrchestrationProcessor
                            .orchestrateLdapSetupWithExistingDirectory(brokerDirectoriesConfiguration.getLdapDirectoryConfig(), tenantId);
                    // Blocks the executor thread until the configuration id is known so it can be
                    // logged and tracked; the now-completed future is returned to keep the
                    // composition going.
                    final UUID directoryConfigurationId = completableFutureOfDirectoryConfigId.join();
                    log.info("Created LDAP directory configuration with id {}", directoryConfigurationId);
                    tracker.trackCreatedDirectoryConfigIds(directoryConfigurationId);
                    // Returning the future flattens it, so the next stage receives the UUID
                    // itself.
                    return completableFutureOfDirectoryConfigId;
                }, executor)
                .thenApplyAsync(directoryConfigurationId -> Pair.of(directoryConfigurationId,
                        updateIdentityProvider(brokerDirectory.getDirectory().getTenantId(), brokerDirectory.getDirectory().getId(), request.getIdentityProvider())), executor)
                .thenApply(pairOfDirConfigIdAndIdentityProvider -> {
                    // getRight() holds the identity provider future, which is joined here; its
                    // result is stored on the tracker as a one-element list of properties.
                    tracker.withUpdatedIdentityProviders(List.of(directorySwitchProvisioningTransformer
                            .toIdentityProviderProperties(pairOfDirConfigIdAndIdentityProvider.getRight().join())));
                    // The status update is handed the new configuration id after the identity
                    // provider is known.
                    runAsyncTaskToUpdateUserGroupProvisioningStatuses(brokerDirectory, tenantId, pairOfDirConfigIdAndIdentityProvider.getLeft());
                    // The response combines the new configuration id, the directory id, a null
                    // third argument and the domain resolved for the directory type, for example
                    // the target domain when not in global catalog mode if the validator resolves
                    // it that way.
                    return directorySwitchProvisioningTransformer.transformToBrokerDirectoryConfiguration(pairOfDirConfigIdAndIdentityProvider.getLeft(),
                            directoryId, null, directoryDomainsValidator.resolveDomainByDirectoryType(directoryConfiguration, targetDomain, isGlobalCatalog));
                }).join();
    }

    /**
     * Two checks guard the work: the directory flag and its own group list; when either fails a
     * completed future is returned without touching the data service. The fetched groups are then
     * updated by internal id in one call.
     */
    private CompletableFuture<Void> updateTypeForAllPreProvisionedGroup(final BrokerDirectory brokerDirectory,
                                                                        final BrokerDirectorySwitchProvisioningOperationTracker tracker) {
        // Boolean.TRUE.equals treats a null flag the same as disabled.
        if (Boolean.TRUE.equals(brokerDirectory.getDirectory().isPreProvisionedGroupsEnabled())
                && !CollectionUtils.isEmpty(brokerDirectory.getDirectory().getPreProvisionedGroups())) {
            return groupDataService.getPreProvisionedGroups(brokerDirectory.getDirectory().getTenantId(),
                    brokerDirectory.getDirectory().getInternalId())
                    .thenCompose(preProvisionedGroupList -> {
                        // The list read back from the data service is checked again, since it can
                        // be empty even when the directory's own list was not.
                        if (!CollectionUtils.isEmpty(preProvisionedGroupList)) {
                            // Only internal ids are needed for the bulk update and for the
                            // tracker.
                            final List<Long> groupIds = preProvisionedGroupList.stream().map(Group::getInternalId).collect(Collectors.toList());
                            // The update covers all the fetched ids in one call, with null passed
                            // as the type argument.
                            final CompletableFuture<Void> groupsUpdate = groupDataService.updateTypeForAllGroupsWithTenantAndInternalDirectoryId(
                                    brokerDirectory.getDirectory().getTenantId(),
                                    groupIds,
                                    null);
                            // Ids are tracked as soon as the update is started, not after it
                            // completes, so the tracker lists them even if the returned future
                            // later fails.
                            tracker.trackUpdatedGroups(groupIds);
                            return groupsUpdate;
                        }
                        // An empty fetch still completes normally so the chain moves on to the
                        // OAuth client step.
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    });
        }
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    /**
     * Applies the shared LDAP attribute patch and then forces just-in-time provisioning off, so an
     * identity provider that had it enabled comes out with it disabled whatever the patch carries.
     */
    @Override
    public IdentityProvider patchIdentityProviderAttributes(IdentityProvider currentIdp, BrokerIdentityProviderTO patchingIdentityProvider) {
        return patchLdapIdentityProviderAttributes(currentIdp, patchingIdentityProvider)
                .withJitEnabled(false);
    }

}
