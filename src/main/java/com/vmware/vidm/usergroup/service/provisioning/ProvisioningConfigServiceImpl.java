/*
 * Stores provisioning configs through ProvisioningConfigDataService and enforces rules around it.
 * Create gives the config a random id, rejects another config with the same name ignoring case,
 * validates it, encrypts plain-text secrets in the connection details through the crypto gateway,
 * replaces the adapter config with defaults, fills in missing resource selections, and saves.
 * Update first checks the incoming adapter config, then needs a stored config with the same id. It
 * reuses the stored connection details when they are unchanged and merges the incoming config into
 * the stored one before saving. Delete goes through get, so an unknown id fails before the data
 * service is asked to delete.
 */
package com.vmware.vidm.usergroup.service.provisioning;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.crypto.ICryptoGatewayService;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningConfigDataService;
import com.vmware.vidm.usergroup.model.business.AbstractProvisioningAuthDetails;
import com.vmware.vidm.usergroup.model.business.AdapterConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningAuthorizationToken;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningConnection;
import com.vmware.vidm.usergroup.model.business.ProvisioningOAuth2ClientCredentials;
import com.vmware.vidm.usergroup.model.business.resourceselection.ResourceConfiguration;
import com.vmware.vidm.usergroup.model.business.resourceselection.ResourcesSelection;
import com.vmware.vidm.usergroup.model.exceptions.provisioning.ProvisioningConfigAlreadyExistsException;
import com.vmware.vidm.usergroup.model.exceptions.provisioning.ProvisioningConfigInvalidException;
import com.vmware.vidm.usergroup.model.exceptions.provisioning.ProvisioningConfigNotFoundException;

import jakarta.annotation.Nullable;
import jakarta.validation.Valid;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class ProvisioningConfigServiceImpl implements ProvisioningConfigService {

    private static final Logger log = LoggerFactory.getLogger(ProvisioningConfigServiceImpl.class);

    private final ProvisioningConfigDataService configDataService;
    private final ICryptoGatewayService cryptoGateway;
    private final ProvisioningConfigValidator provisioningConfigValidator;
    private final ContextPassingExecutor executor;

    /**
     * Default timeout for the adapter config, in seconds.
     */
    public static final int DEFAULT_TIMEOUT_IN_SECONDS = 20;

    /**
     * Default maximum concurrency for the adapter config.
     */
    public static final int DEFAULT_CONCURRENCY = 5;

    @Autowired
    public ProvisioningConfigServiceImpl(
            final ProvisioningConfigDataService configDataService,
            final ProvisioningConfigValidator provisioningConfigValidator,
            final ICryptoGatewayService cryptoGateway,
            @Qualifier("businessOperationsExecutorUgs") final ContextPassingExecutor executor) {
        this.configDataService = configDataService;
        this.provisioningConfigValidator = provisioningConfigValidator;
        this.cryptoGateway = cryptoGateway;
        this.executor = executor;
    }

    /**
     * An empty result from the data service is turned into ProvisioningConfigNotFoundException. It
     * is thrown inside the stage, so the returned future fails instead of the call throwing.
     */
    @Override
    public CompletableFuture<ProvisioningConfig> get(final String tenantId, final UUID configId) {
        return this.configDataService.get(tenantId, configId)
                .thenApplyAsync(optionalConfig ->
                        optionalConfig.orElseThrow(() ->
                            ProvisioningConfigNotFoundException.withConfigId(configId)), this.executor);
    }

    /**
     * Scans the tenant's configs in the order returned and takes the first one whose name matches
     * exactly, case included. StringUtils.equals treats two null names as equal. The duplicate
     * check in validateAndGetExistingConfig ignores case instead.
     */
    @Override
    public CompletableFuture<Optional<ProvisioningConfig>> getByName(final String tenantId, final String name) {
        return this.configDataService.getAll(tenantId)
                .thenApply(provisioningConfigs -> provisioningConfigs.stream()
                        .filter(provisioningConfig -> StringUtils.equals(provisioningConfig.getName(), name))
                        .findFirst());
    }

    /**
     * Function.identity keeps the list unchanged. The async stage only moves completion onto this
     * service's executor.
     */
    @Override
    public CompletableFuture<List<ProvisioningConfig>> getAll(final String tenantId) {
        return this.configDataService.getAll(tenantId)
                .thenApplyAsync(Function.identity(), this.executor);
    }

    /**
     * Works on the given config and returns it, so it can sit in a thenApply chain. A null
     * selection becomes a new ResourcesSelection. Groups or users that are null are passed to
     * withGroups or withUsers as a new ResourceConfiguration, while values that are present are
     * passed back as they are.
     */
    private ProvisioningConfig setDefaultValueForResourceSelection(ProvisioningConfig config) {
        if (config.getResourceSelection() == null) {
            config.setResourceSelection(new ResourcesSelection());
        }

        ResourcesSelection resourcesSelection = config.getResourceSelection();
        resourcesSelection
                .withGroups(Optional.ofNullable(resourcesSelection.getGroups()).orElse(new ResourceConfiguration()))
                .withUsers(Optional.ofNullable(resourcesSelection.getUsers()).orElse(new ResourceConfiguration()));
        return config;
    }

    /**
     * Both match-attribute lists must be non-empty; null counts as empty. User attributes are
     * checked first, so a config missing both gets the user-attributes exception.
     */
    private void validateAdapterConfig(final AdapterConfig adapterConfig) {
        if (CollectionUtils.isEmpty(adapterConfig.getUserMatchAttributes())) {
            log.warn("UserMatchAttributes is missing in provision adapter config");
            throw ProvisioningConfigInvalidException.missingAdapterConfigUserMatchAttributes();
        }

        if (CollectionUtils.isEmpty(adapterConfig.getGroupMatchAttributes())) {
            log.warn("GroupMatchAttributes is missing in provision adapter config");
            throw ProvisioningConfigInvalidException.missingAdapterConfigGroupMatchAttributes();
        }
    }

    /**
     * The id is always new, so the same-id config from validateAndGetExistingConfig is ignored and
     * only the duplicate-name check counts. Encryption runs with no existing config, so stored
     * connection details are never reused here. Any adapter config supplied by the caller is
     * replaced with defaults: with a migration state, the distinguishedName match attributes;
     * otherwise userName and domain for users, and displayName and domain for groups.
     */
    @Override
    public CompletableFuture<ProvisioningConfig> create(@Valid final ProvisioningConfig config, final boolean isMigrationStatePresent) {
        return CompletableFuture.supplyAsync(() -> config.withId(UUID.randomUUID()), this.executor)
                .thenCompose(this::validateAndGetExistingConfig)
                .thenCompose(fetchedConfig -> validateAndEncryptConfigDetails(config, Optional.empty()))
                .thenApply(fetchedConfig -> fetchedConfig.withAdapterConfig(isMigrationStatePresent ?
                        createDefaultAdapterConfigForMigration() : createDefaultAdapterConfig()))
                .thenApply(this::setDefaultValueForResourceSelection)
                .thenComposeAsync(this.configDataService::create, this.executor);
    }

    @Override
    public CompletableFuture<ProvisioningConfig> update(@Valid final ProvisioningConfig config) {
        // Runs before any future is built, so a missing or incomplete adapter config is thrown
        // straight to the caller instead of through the returned future.
        validateExistingAdapterConfig(config.getAdapterConfig());
        // A different id with the same name, ignoring case, is rejected. No stored config with
        // this id gives not-found. The value saved is the stored config filled from the incoming
        // config.
        return validateAndGetExistingConfig(config)
                .thenApply(optionalConfig -> optionalConfig
                        .orElseThrow(() -> ProvisioningConfigNotFoundException.withConfigId(config.getId())))
                .thenCompose(fetchedConfig -> validateAndEncryptConfigDetails(config, Optional.of(fetchedConfig))
                        .thenApply(this::setDefaultValueForResourceSelection)
                        .thenApply(configWithEncryptedValues -> fetchedConfig.fill(config)))
                .thenComposeAsync(this.configDataService::update, this.executor);
    }

    @Override
    public CompletableFuture<Void> delete(final String tenantId, final UUID configId) {
        // Going through get means an unknown id fails with not-found, and configDataService.delete
        // is never called.
        return get(tenantId, configId)
                .thenComposeAsync(this.configDataService::delete, this.executor);
    }

    /**
     * Validate the incoming config and encrypt any required data.
     * @param config Incoming config details
     * @param existingConfigOpt Existing config details for update (Optional)
     * @return VALIDATED {@link ProvisioningConfig} with encrypted values
     */
    @VisibleForTesting
    protected CompletableFuture<ProvisioningConfig> validateAndEncryptConfigDetails(
            final ProvisioningConfig config,
            final Optional<ProvisioningConfig> existingConfigOpt) {
        // The order matters. Stored connection details are copied in first, so the validator sees
        // what will actually be saved. Encryption then uses the tenant and connection details of
        // the config the validator returns.
        return CompletableFuture.runAsync(() ->
                fillWithExistingConnectionDetailsWhenUnchanged(config, existingConfigOpt), this.executor)
            .thenComposeAsync(none -> this.provisioningConfigValidator.validate(config), this.executor)
            .thenCompose(configUpdated -> encryptSensitiveAttrsInConnectionDetails(
                            configUpdated.getTenantId(),
                            configUpdated.getConnectionDetails())
                    .thenApply(configUpdated::withConnectionDetails));
    }

    /**
     * When the connection details of incoming config are not changed from that of existingConfig, use the details
     * from existing config.
     * @param config Incoming config details
     * @param existingConfigOpt Existing config details (Optional)
     */
    @VisibleForTesting
    protected void fillWithExistingConnectionDetailsWhenUnchanged(
            final ProvisioningConfig config,
            final Optional<ProvisioningConfig> existingConfigOpt) {
        // Incoming connection details that are null are never replaced. Replacement happens only
        // when isUnchanged reports no change and a stored config exists, so on create, where the
        // Optional is empty, nothing is copied.
        final boolean useExistingConnectionDetails =
                config.getConnectionDetails() != null &&
                config.getConnectionDetails().isUnchanged(
                        existingConfigOpt.map(ProvisioningConfig::getConnectionDetails));

        if (useExistingConnectionDetails) {
            existingConfigOpt.ifPresent(existingConfig -> {
                log.info("Updating incoming config with existing connection details.");
                config.withConnectionDetails(existingConfig.getConnectionDetails());
            });
        }
    }

    /**
     * Baseline adapter settings: userName and domain match users, displayName and domain match
     * groups, with concurrency 5 and a 20-second timeout from the constants above.
     */
    @VisibleForTesting
    protected AdapterConfig createDefaultAdapterConfig() {
        return new AdapterConfig()
                .withUserMatchAttributes(Arrays.asList("userName", "domain"))
                .withGroupMatchAttributes(Arrays.asList("displayName", "domain"))
                .withMaxConcurrency(ProvisioningConfigServiceImpl.DEFAULT_CONCURRENCY)
                .withTimeoutInSeconds(ProvisioningConfigServiceImpl.DEFAULT_TIMEOUT_IN_SECONDS);
    }

    /**
     * Keeps the default concurrency and timeout, and replaces each match-attribute list with a
     * single distinguishedName schema attribute.
     */
    private AdapterConfig createDefaultAdapterConfigForMigration() {
        return createDefaultAdapterConfig()
                .withUserMatchAttributes(
                        List.of("urn:ietf:params:scim:schemas:extension:ws1b:2.0:User:distinguishedName"))
                .withGroupMatchAttributes(
                        List.of("urn:ietf:params:scim:schemas:extension:ws1b:2.0:Group:distinguishedName"));
    }

    /**
     * Encrypt the sensitive attributes of a provisioningConnection if they are provided in plain-text.
     * @param tenantId
     * @param provisioningConnection (nullable)
     * @param <C> see {@link AbstractProvisioningAuthDetails}
     * @return provisioningConnection (nullable) with encrypted sensitive attributes.
     */
    private <C extends AbstractProvisioningAuthDetails<C>>
    CompletableFuture<ProvisioningConnection<C>> encryptSensitiveAttrsInConnectionDetails(
            final String tenantId,
            @Nullable final ProvisioningConnection<C> provisioningConnection) {
        // A config without connection details goes through unchanged, with null as the details.
        if (provisioningConnection == null) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.supplyAsync(provisioningConnection::getAuthenticationDetails, this.executor)
                .thenComposeAsync(authDetails -> {
                    // A null plain-text token is returned as it is, so details that were reused or
                    // already encrypted are not encrypted again. Otherwise the gateway encrypts
                    // the token for the tenant and the result is passed to withTokenEncrypted.
                    if (authDetails instanceof ProvisioningAuthorizationToken) {
                        ProvisioningAuthorizationToken tokenAuth = (ProvisioningAuthorizationToken) authDetails;
                        if (tokenAuth.getTokenPlainText() == null) {
                            return CompletableFuture.completedFuture(tokenAuth);
                        }
                        return cryptoGateway.encryptText(tenantId, tokenAuth.getTokenPlainText())
                                .thenApply(tokenAuth::withTokenEncrypted);
                    } else if (authDetails instanceof ProvisioningOAuth2ClientCredentials) {
                        // Client credentials follow the same rule for the client secret. Any other
                        // type of authentication details is returned unchanged.
                        ProvisioningOAuth2ClientCredentials clientCredentials =
                                (ProvisioningOAuth2ClientCredentials) authDetails;
                        if (clientCredentials.getClientSecretPlainText() == null) {
                            return CompletableFuture.completedFuture(clientCredentials);
                        }
                        return cryptoGateway.encryptText(tenantId, clientCredentials.getClientSecretPlainText())
                                .thenApply(clientCredentials::withClientSecretEncrypted);
                    }
                    return CompletableFuture.completedFuture(authDetails);
                }, executor)
                .thenApply(provisioningConnection::withAuthenticationDetails);
    }

    /**
     * Validate that no other config is defined with the same name.
     * @param config ProvisioningConfig
     * @return the existing config with the same id, if any
     */
    private CompletableFuture<Optional<ProvisioningConfig>> validateAndGetExistingConfig(final ProvisioningConfig config) {
        // Two passes over the tenant's configs. The first fails the future with
        // ProvisioningConfigAlreadyExistsException if a config with a different id has the same
        // name, ignoring case. For example, a stored "HR" with id A rejects a new "hr" with id B
        // but lets an update to A through. The second pass returns the stored config with the same
        // id, if there is one.
        return this.configDataService.getAll(config.getTenantId())
                .thenApply(configs -> {
                    configs.stream()
                        .filter(existingConfig -> existingConfig.getName().equalsIgnoreCase(config.getName()))
                        .filter(existingConfig -> !Objects.equals(existingConfig.getId(), config.getId()))
                        .findFirst()
                        .ifPresent(existingConfig -> {
                            throw ProvisioningConfigAlreadyExistsException.withNameAndId(existingConfig.getName(), existingConfig.getId());
                        });
                    return configs.stream()
                            .filter(existingConfig -> existingConfig.getId().equals(config.getId()))
                            .findFirst();
                });
    }

    private void validateExistingAdapterConfig(AdapterConfig adapterConfig) {
        // A null adapter config is rejected here, before validateAdapterConfig reads its
        // match-attribute lists.
        if (adapterConfig == null) {
            log.warn("AdapterConfig is missing for provided provisioningConfig");
            throw ProvisioningConfigInvalidException.missingAdapterConfig();
        }
        validateAdapterConfig(adapterConfig);
    }
}
