/*
 * Switches a broker directory's provisioning to LDAP, leaving the handling of already-known broker
 * directories to subclasses. performSwitch either builds a preview, which only runs domain checks
 * and creates or deletes nothing here, or does the real switch. The real switch handles entries
 * with a broker directory id through the subclass and entries without one by moving the domain
 * into a newly created embedded IdP directory configuration. It then prunes leftover domains from
 * the original directory. The operation tracker collects moved domains, created configuration ids
 * and updated identity providers, and validate is the entry check for request profiles and
 * domains.
 */
package com.vmware.vidm.usergroup.service.broker.provisioning;

import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.dirsynclib.model.directoryconfig.domain.DirectoryConfiguration;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpType;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.federation.idp.InvalidIdentityProviderException;
import com.vmware.vidm.usergroup.datastore.DirectoryDomainDataService;
import com.vmware.vidm.usergroup.datastore.DirectorySwitchProvisioningDataService;
import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectoriesConfigurationTO;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningOperationTracker;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningRequest;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningResponse;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningResponse.BrokerDirectoryConfiguration;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerIdentityProviderTO;
import com.vmware.vidm.usergroup.model.broker.provisioning.DirectoryConfigMigrationStatus;
import com.vmware.vidm.usergroup.model.broker.provisioning.OidcProfileTO;
import com.vmware.vidm.usergroup.model.broker.provisioning.SamlProfileTO;
import com.vmware.vidm.usergroup.model.broker.provisioning.SamlProfileTO.SamlIdentityAttributeTO;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.exceptions.broker.provisioning.BrokerDirectorySwitchProvisioningValidationRequestException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNotFoundException;
import com.vmware.vidm.usergroup.service.DirectoryService;
import com.vmware.vidm.usergroup.service.SyncClientConfigurationService;
import com.vmware.vidm.usergroup.service.UserGroupProvisioningMigrationService;
import com.vmware.vidm.usergroup.service.broker.DirectoryDomainsValidator;
import com.vmware.vidm.usergroup.service.broker.connector.EmbeddedIdpOrchestrationProcessor;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectoryConfigService;
import com.vmware.vidm.usergroup.transformers.BrokerDirectorySwitchProvisioningTransformer;
import com.vmware.vidm.usergroup.transformers.OAuth2ClientTransformer;
import com.vmware.vidm.usergroup.util.BrokerDirectorySwitchProvisioningUtils;
import com.vmware.vidm.usergroup.util.LdapDirectoryConfigurationConverterUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public abstract class LdapSwitchProvisioningProcessor extends AbstractBrokerDirectorySwitchProvisioningProcessor {

	private static final Logger log = LoggerFactory.getLogger(LdapSwitchProvisioningProcessor.class);

	/**
	 * Used for request-wide domain validation, per-entry domain matching and resolving the domain
	 * reported back; it is protected so subclasses can run the same checks.
	 */
	protected final DirectoryDomainsValidator directoryDomainsValidator;

	/**
	 * Used only by the two fire-and-forget tasks that update provisioning statuses or migrate
	 * users and groups.
	 */
	private final UserGroupProvisioningMigrationService userGroupProvisioningMigrationService;

	/**
	 * Maps a newly created directory configuration id to the broker directory UUID that the
	 * identity provider is assigned to.
	 */
	private final LdapDirectoryConfigService ldapDirectoryConfigService;

	/**
	 * Deletes a domain row by directory internal id and domain name, both when a domain moves to a
	 * new directory and when extra domains are pruned.
	 */
	private final DirectoryDomainDataService directoryDomainDataService;

	/**
	 * Creates the LDAP directory configuration for a new directory and yields its configuration
	 * id.
	 */
	protected final EmbeddedIdpOrchestrationProcessor embeddedIdpOrchestrationProcessor;

	/**
	 * Reloads the original directory after the switch so the domains still attached to it can be
	 * pruned.
	 */
	protected final DirectoryService directoryService;

	@Autowired
	protected LdapSwitchProvisioningProcessor(
			final SyncClientConfigurationService syncClientConfigurationService,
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
			final DirectorySwitchProvisioningDataService directorySwitchProvisioningDataService,
			final EntityFactory entityFactory,
			final DirectoryService directoryService) {

		// The superclass keeps the shared services, including the executor that the async tasks
		// below submit to and the transformer used to build responses.
		super(syncClientConfigurationService, oAuth2ClientService, identityProviderService,
				directorySwitchProvisioningTransformer, messageSource, executor, oAuth2ClientTransformer,
				directorySwitchProvisioningDataService, entityFactory);

		this.directoryDomainsValidator = directoryDomainsValidator;
		this.userGroupProvisioningMigrationService = userGroupProvisioningMigrationService;
		this.ldapDirectoryConfigService = ldapDirectoryConfigService;
		this.directoryDomainDataService = directoryDomainDataService;
		this.embeddedIdpOrchestrationProcessor = embeddedIdpOrchestrationProcessor;
		this.directoryService = directoryService;
	}

	/**
	 * The preview and the real switch both produce one configuration result per handled entry, and
	 * the transformer wraps that list into the LDAP response.
	 */
	@Override
	public BrokerDirectorySwitchProvisioningResponse performSwitch(
			final BrokerDirectorySwitchProvisioningRequest request,
			final BrokerDirectory brokerDirectory,
			final BrokerDirectorySwitchProvisioningOperationTracker tracker) {

		log.info("Start switching provisioning to LDAP for directory id {} and tenant {}",
				brokerDirectory.getDirectory().getId(), request.getTenantId());

		List<BrokerDirectoryConfiguration> brokerDirectoryConfigurations;

		// A null preview flag runs the real switch, because only Boolean.TRUE selects the preview.
		if (Boolean.TRUE.equals(request.getPreview())) {
			brokerDirectoryConfigurations = handleProvisioningSwitchForPreview(request, brokerDirectory);
		} else {
			brokerDirectoryConfigurations = handleDirectoryConfigurations(request, brokerDirectory, tracker);
		}

		return directorySwitchProvisioningTransformer.transformToDirectorySwitchProvisioningResponseForLdap(request,
				brokerDirectoryConfigurations);
	}

	/**
	 * Blocks on the identity provider lookup with join, so any failure raised inside the future
	 * chain, including profile check errors, reaches the caller wrapped in a CompletionException.
	 */
	@Override
	public void validate(BrokerDirectorySwitchProvisioningRequest request, BrokerDirectory brokerDirectory) {

		getIdentityProviderOrThrow(request.getTenantId(), brokerDirectory.getDirectory().getId(),
				request.getIdentityProvider().getIdpId()).thenAccept(fetchedIdentityProvider -> {

					// The stored provider's type decides which profile must be present, not the
					// profile the request happens to carry. For example, a stored SAML provider
					// with a request holding only an OIDC profile fails the SAML check.
					if (IdpType.OIDC.equals(fetchedIdentityProvider.getIdpType())) {
						validateOidcLdapRequiredAttributes(request.getIdentityProvider().getOidcProfile());
					}

					if (IdpType.SAML.equals(fetchedIdentityProvider.getIdpType())) {
						validateSamlLdapRequiredAttributes(request.getIdentityProvider().getSamlProfile());
					}
				}).join();

		// In global catalog mode the request's domains are not compared with the directory's
		// current domains.
		if (!BrokerDirectorySwitchProvisioningUtils.isGlobalCatalogMode(request.getDirectoriesConfiguration())) {
			if (!directoryDomainsValidator.validateRequestDomains(request, brokerDirectory.getDirectory().getDomains())) {
				throw new BrokerDirectorySwitchProvisioningValidationRequestException().forInvalidDomainException();
			}
		}
	}

	/**
	 * Both the OpenID user identifier and the internal user identifier must be non-empty, and a
	 * null or "" value for either one fails.
	 */
	private void validateOidcLdapRequiredAttributes(final OidcProfileTO oidcProfileTO) {

		if (oidcProfileTO == null) {
			throw new InvalidIdentityProviderException().withOidcProfile();
		}

		if (StringUtils.isEmpty(oidcProfileTO.getOpenIdUserIdentifierAttribute())) {
			throw new InvalidIdentityProviderException().withMissingOidcOpenIdUserIdentifierAttribute();
		}

		if (StringUtils.isEmpty(oidcProfileTO.getInternalUserIdentifierAttribute())) {
			throw new InvalidIdentityProviderException().withMissingInternalUserIdentifierAttribute();
		}
	}

	/**
	 * Fails only when the identity mapping is null and the NameID mapping is null or empty; either
	 * one alone is enough.
	 */
	private void validateSamlLdapRequiredAttributes(final SamlProfileTO samlProfileTO) {

		if (samlProfileTO == null) {
			throw new InvalidIdentityProviderException().withSamlProfile();
		}

		Map<String, String> samlNameIdUserAttributeMapping = samlProfileTO.getSamlNameIdUserAttributeMapping();
		SamlIdentityAttributeTO samlIdentityInfo = samlProfileTO.getSamlIdentityUserAttributeMapping();

		if (samlIdentityInfo == null && MapUtils.isEmpty(samlNameIdUserAttributeMapping)) {
			throw new InvalidIdentityProviderException().withMissingSamlIdentityUserAndSamlNameIdUserAttributeMapping();
		}
	}

	/**
	 * Results are ordered with entries that have a broker directory id first, then new
	 * directories, not in request order.
	 */
	private List<BrokerDirectoryConfiguration> handleDirectoryConfigurations(
			final BrokerDirectorySwitchProvisioningRequest request, final BrokerDirectory brokerDirectory,
			final BrokerDirectorySwitchProvisioningOperationTracker tracker) {

		// partitioningBy produces both the true and false keys even when one side is empty, so
		// each group simply yields an empty list when nothing matches.
		Map<Boolean, List<BrokerDirectoriesConfigurationTO>> directoriesConfigurationPartitioned =
				request.getDirectoriesConfiguration().stream()
						.collect(Collectors.partitioningBy(
								brokerDirectoriesConfiguration -> brokerDirectoriesConfiguration
										.getDirectory().getBrokerDirectoryId() != null));

		List<BrokerDirectoryConfiguration> directoriesConfiguration = new ArrayList<>();

		directoriesConfigurationPartitioned.getOrDefault(true, Collections.emptyList()).forEach(
				brokerDirectoriesConfiguration -> directoriesConfiguration.add(
						handleProvisioningSwitchToExistingDirectory(brokerDirectoriesConfiguration, brokerDirectory, request, tracker)));

		directoriesConfigurationPartitioned.getOrDefault(false, Collections.emptyList()).forEach(
				brokerDirectoriesConfiguration -> directoriesConfiguration.add(
						handleProvisioningSwitchToNewDirectory(brokerDirectoriesConfiguration, brokerDirectory, request, tracker)));

		// Delete domains from IDM
		removeDomains(tracker, request).exceptionally(ex -> {
			// Turns a pruning failure into a logged null so join does not throw and the switch
			// results are still returned; domains that failed to delete stay on the directory.
			log.error("Failed to remove not configured domains during the provisioning change", ex);
			return null;
		}).join();

		return directoriesConfiguration;
	}

	/**
	 * Passes a null configuration id because no configuration is created in preview; a failed
	 * domain match sets a warning message instead of throwing.
	 */
	private List<BrokerDirectoryConfiguration> handleProvisioningSwitchForPreview(
			final BrokerDirectorySwitchProvisioningRequest request, final BrokerDirectory existingBrokerDirectory) {

		return request.getDirectoriesConfiguration().stream().map(brokerDirectoriesConfigurationTO -> {

			BrokerDirectoriesConfigurationTO.BrokerDirectory brokerDirectory = brokerDirectoriesConfigurationTO.getDirectory();
			String domainMismatchErrorMessage = null;
			// Derived from the whole request, so it has the same value for every entry.
			boolean isGlobalCatalog = BrokerDirectorySwitchProvisioningUtils
					.isGlobalCatalogMode(request.getDirectoriesConfiguration());

			DirectoryConfiguration directoryConfiguration = LdapDirectoryConfigurationConverterUtils
					.mapToConfigurationBasedOnType(brokerDirectoriesConfigurationTO.getLdapDirectoryConfig());

			// The result feeds the preview's warning message and is not used to stop the preview.
			if (!directoryDomainsValidator.isDomainMatchSafe(brokerDirectory.getTargetDomain(), directoryConfiguration,
					isGlobalCatalog, existingBrokerDirectory.getDirectory().getDomains())) {
				domainMismatchErrorMessage = "Unable to validate domain. AD lookup failed or the domain does not match targetDomain";
			}

			// The reported domain comes from resolveDomainByDirectoryType and can differ from the
			// requested target domain depending on the configuration type and global catalog mode.
			return directorySwitchProvisioningTransformer.transformToBrokerDirectoryConfiguration(null,
					brokerDirectory.getBrokerDirectoryId(), domainMismatchErrorMessage,
					directoryDomainsValidator.resolveDomainByDirectoryType(directoryConfiguration,
							brokerDirectory.getTargetDomain(), isGlobalCatalog));
		}).toList();
	}

	/**
	 * Fire-and-forget: the returned future is dropped, so a failure in the status update is not
	 * seen by the caller of this method.
	 */
	protected void runAsyncTaskToUpdateUserGroupProvisioningStatuses(final BrokerDirectory brokerDirectory,
			final String tenantId, final UUID directoryConfigurationId) {

		log.info("Start updating the provisioning status of users and groups with directory id {}",
				brokerDirectory.getDirectory().getId());

		CompletableFuture
				.runAsync(
						() -> userGroupProvisioningMigrationService.updateProvisioningStatusesAndCompleteMigration(
								brokerDirectory, tenantId, directoryConfigurationId),
						executor);
	}

	/**
	 * Also fire-and-forget on the inherited executor; the switch response is built before the
	 * migration finishes.
	 */
	protected void runAsyncTaskToMigrateUsersGroupsToNewDirectory(final UUID brokerDirectoryId,
			final String tenantId, final UUID directoryConfigurationId, final String targetDomain) {

		log.info("Start migrating users and groups to new directory with id {}", brokerDirectoryId);

		CompletableFuture
				.runAsync(() -> userGroupProvisioningMigrationService.migrateUsersAndGroupsToNewDirectory(
						brokerDirectoryId, tenantId, directoryConfigurationId, targetDomain), executor);
	}

	/**
	 * If the domain check fails, this returns a warning configuration and changes nothing.
	 * Otherwise the steps run in a fixed order: delete the domain from the existing directory,
	 * record the move, create the embedded IdP configuration, record its id, look up the broker
	 * directory UUID, reassign the identity provider, start the migration and build the result.
	 * The final join blocks until every step except the async migration has finished.
	 */
	protected BrokerDirectoryConfiguration handleProvisioningSwitchToNewDirectory(
			final BrokerDirectoriesConfigurationTO brokerDirectoriesConfiguration,
			final BrokerDirectory existingBrokerDirectory,
			final BrokerDirectorySwitchProvisioningRequest request,
			final BrokerDirectorySwitchProvisioningOperationTracker tracker) {

		String tenantId = request.getTenantId();
		String targetDomain = brokerDirectoriesConfiguration.getDirectory().getTargetDomain();

		log.info("Handle provisioning switch to new directory with domain {} and tenant {}", targetDomain, tenantId);

		// Global catalog mode is always passed as false here, unlike in the preview.
		if (!directoryDomainsValidator.isDomainMatchSafe(targetDomain,
				LdapDirectoryConfigurationConverterUtils.mapToConfigurationBasedOnType(
						brokerDirectoriesConfiguration.getLdapDirectoryConfig()),
				false, existingBrokerDirectory.getDirectory().getDomains())) {
			return new BrokerDirectoryConfiguration().withDomain(targetDomain)
					.withDirectoryConfigWarningMessage(
							"Unable to validate domain. AD lookup failed or the domain does not match targetDomain");
		}

		// The domain is only recorded as moved after its deletion completes, and a failed deletion
		// skips every later step and surfaces from join.
		return directoryDomainDataService
				.deleteByDirectoryIdAndName(existingBrokerDirectory.getDirectory().getInternalId(), targetDomain)
				.thenCompose(v -> {

					tracker.trackMovedDomains(existingBrokerDirectory.getDirectory().getInternalId(), targetDomain);

					// The new configuration is marked IN_PROGRESS and receives the request's
					// retention period as a string; the background migration started later works
					// against this configuration id.
					return embeddedIdpOrchestrationProcessor.orchestrateEmbeddedIdpSetup(
							brokerDirectoriesConfiguration.getLdapDirectoryConfig()
									.withRetentionPeriod(request.getRetentionPeriod().toString())
									.withMigrationStatus(DirectoryConfigMigrationStatus.IN_PROGRESS),
							null, tenantId);
				})
				.thenApply(directoryConfigurationId -> {

					// Recording the id right after creation keeps it in the tracker even if a
					// later step fails.
					tracker.trackCreatedDirectoryConfigIds(directoryConfigurationId);

					// Left holds the configuration id and right holds the broker directory UUID;
					// the inner join blocks the thread running this stage.
					return Pair.of(directoryConfigurationId,
							ldapDirectoryConfigService.getBrokerDirectoryUuid(tenantId, directoryConfigurationId)
									.join());
				})
				.thenApply(pairOfDirectoryConfigIdAndDirectoryId -> {

					// Assigns the identity provider from the old directory id to the new broker
					// directory UUID, blocking until the update finishes.
					IdentityProvider identityProvider = updateIdentityProviderAndAssignDirectory(tenantId,
							existingBrokerDirectory.getDirectory().getId(),
							pairOfDirectoryConfigIdAndDirectoryId.getRight(), request.getIdentityProvider()).join();

					// Replaces the tracker's updated provider list with a single-element list
					// holding this provider.
					tracker.setUpdatedIdentityProviders(
							List.of(directorySwitchProvisioningTransformer.toIdentityProviderProperties(identityProvider)));

					return pairOfDirectoryConfigIdAndDirectoryId;
				})
				.thenApply(pairOfDirectoryConfigIdAndDirectoryId -> {
					// Receives the broker directory UUID as its first argument and the
					// configuration id as its third.
					runAsyncTaskToMigrateUsersGroupsToNewDirectory(pairOfDirectoryConfigIdAndDirectoryId.getRight(),
							tenantId, pairOfDirectoryConfigIdAndDirectoryId.getLeft(), targetDomain);
					return pairOfDirectoryConfigIdAndDirectoryId;
				})
				.thenApply(pairOfDirectoryConfigIdAndDirectoryId -> directorySwitchProvisioningTransformer
						.transformToBrokerDirectoryConfiguration(pairOfDirectoryConfigIdAndDirectoryId.getLeft(),
								pairOfDirectoryConfigIdAndDirectoryId.getRight(), null, targetDomain))
				.join();
	}

	/**
	 * Subclasses handle entries that already carry a broker directory id; each call must return
	 * the configuration result for that one entry.
	 */
	protected abstract BrokerDirectoryConfiguration handleProvisioningSwitchToExistingDirectory(
			BrokerDirectoriesConfigurationTO brokerDirectoriesConfiguration,
			BrokerDirectory existingBrokerDirectory, BrokerDirectorySwitchProvisioningRequest request,
			BrokerDirectorySwitchProvisioningOperationTracker tracker);

	/**
	 * Yields a completed future with nothing deleted in global catalog mode. Otherwise the
	 * directory is reloaded by the tenant and id of the tracker's original directory, and a
	 * missing directory fails the future with DirectoryNotFoundException.
	 */
	private CompletableFuture<Void> removeDomains(final BrokerDirectorySwitchProvisioningOperationTracker tracker,
			final BrokerDirectorySwitchProvisioningRequest request) {

		if (BrokerDirectorySwitchProvisioningUtils.isGlobalCatalogMode(request.getDirectoriesConfiguration())) {
			return CompletableFuture.completedFuture(null);
		}

		Directory initialDirectory = tracker.getOriginalDirectory();
		return directoryService.get(initialDirectory.getTenantId(), initialDirectory.getId())
				.thenApply(directoryOptional -> directoryOptional.orElseThrow(
						() -> DirectoryNotFoundException.withId(String.valueOf(initialDirectory.getId()))))
				.thenCompose(directory -> deleteExtraDomains(directory, request));
	}

	/**
	 * Runs only when more than one domain remains. It keeps the target domain of the request's
	 * broker configuration plus vcfsso.local, comparing names case-insensitively. For example,
	 * with domains a.com, B.com and vcfsso.local and target b.com, only a.com is deleted. A single
	 * remaining domain is kept even if it differs from the target.
	 */
	private CompletableFuture<Void> deleteExtraDomains(Directory directory,
			BrokerDirectorySwitchProvisioningRequest request) {
		if (directory.getDomains().size() > 1) {
			BrokerDirectoriesConfigurationTO brokerConfig = BrokerDirectorySwitchProvisioningUtils
					.getBrokerDirectoriesConfiguration(request);
			List<CompletableFuture<Void>> deletionFutures = directory.getDomains().stream()
					.filter(domain -> !domain.getName().equalsIgnoreCase(brokerConfig.getDirectory().getTargetDomain()))
					// The vcfsso.local domain is always kept
					.filter(domain -> !domain.getName().equalsIgnoreCase("vcfsso.local"))
					.map(domain -> directoryDomainDataService
							.deleteByDirectoryIdAndName(directory.getInternalId(), domain.getName()))
					.toList();
			// Completes once every deletion has finished and fails if any single deletion fails;
			// the deletions are started together, not one after another.
			return CompletableFuture.allOf(deletionFutures.toArray(new CompletableFuture[0]));
		}
		return CompletableFuture.completedFuture(null);
	}

	/**
	 * Mutates the given provider in place and returns the same instance, applying a profile only
	 * when its type matches the provider's type. OIDC identifier attributes are copied
	 * unconditionally, so a null value in the patch overwrites the stored value.
	 */
	protected IdentityProvider patchLdapIdentityProviderAttributes(IdentityProvider currentIdp,
																   BrokerIdentityProviderTO patchingIdentityProvider) {
		OidcProfileTO oidcProfileTO = patchingIdentityProvider.getOidcProfile();

		if (oidcProfileTO != null && IdpType.OIDC.equals(currentIdp.getIdpType())) {
			currentIdp.getIdpOidcProfile().withOpenIdUserIdentifierAttribute(
					oidcProfileTO.getOpenIdUserIdentifierAttribute());

			currentIdp.getIdpOidcProfile().withInternalUserIdentifierAttribute(
					oidcProfileTO.getInternalUserIdentifierAttribute());
		}

		SamlProfileTO samlProfileTO = patchingIdentityProvider.getSamlProfile();

		if (samlProfileTO != null && IdpType.SAML.equals(currentIdp.getIdpType())) {

			// A null or empty NameID mapping leaves the stored mapping unchanged rather than
			// clearing it.
			if (org.apache.commons.collections.MapUtils.isNotEmpty(samlProfileTO.getSamlNameIdUserAttributeMapping())) {
				currentIdp.getIdpSamlProfile()
						.withSamlNameIdUserAttributeMapping(samlProfileTO.getSamlNameIdUserAttributeMapping());
			}

			if (samlProfileTO.getSamlIdentityUserAttributeMapping() != null) {
				currentIdp.getIdpSamlProfile().withSamlIdentityInfo(
						toSamlIdentityInfo(samlProfileTO.getSamlIdentityUserAttributeMapping()));
			}

			// The value is trimmed, so a whitespace-only format such as "  " is stored as null and
			// clears the existing format.
			if (samlProfileTO.getRequestNameIdFormatType() != null) {
				currentIdp.getIdpSamlProfile()
						.withRequestNameIdFormatType(
								StringUtils.trimToNull(samlProfileTO.getRequestNameIdFormatType()));
			}
		}

		return currentIdp;
	}
}
