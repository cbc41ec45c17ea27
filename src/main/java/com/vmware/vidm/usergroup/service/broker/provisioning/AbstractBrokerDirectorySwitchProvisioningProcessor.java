/*
 * Runs a switch of a broker directory's provisioning type as a template that subclasses complete.
 * execute snapshots the directory, calls the subclass's validate, and records the identity
 * provider named in the request. It then calls performSwitch with a tracker. On any exception it
 * builds an error response and asks DirectorySwitchProvisioningDataService to roll back using that
 * same tracker. The protected helpers are asynchronous steps that subclasses chain inside
 * performSwitch: fetching an identity provider only when it is linked to the directory, patching
 * and saving it, adding a new directory to it, and reusing or creating a sync client configuration
 * backed by a new OAuth2 client.
 */
package com.vmware.vidm.usergroup.service.broker.provisioning;

import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.db.entity.OAuth2ClientDb;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.Formattable;
import com.vmware.vidm.common.exception.FormattableRuntimeException;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.SamlIdentityInfo;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.usergroup.datastore.DirectorySwitchProvisioningDataService;
import com.vmware.vidm.usergroup.datastore.entity.SyncClientConfigurationDb;
import com.vmware.vidm.usergroup.model.broker.BrokerDirectory;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningOperationTracker;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningRequest;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningResponse;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerIdentityProviderTO;
import com.vmware.vidm.usergroup.model.broker.provisioning.SamlProfileTO;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;
import com.vmware.vidm.usergroup.model.exceptions.broker.provisioning.BrokerDirectorySwitchProvisioningValidationRequestException;
import com.vmware.vidm.usergroup.service.SyncClientConfigurationService;
import com.vmware.vidm.usergroup.transformers.BrokerDirectorySwitchProvisioningTransformer;
import com.vmware.vidm.usergroup.transformers.OAuth2ClientTransformer;
import com.vmware.vidm.usergroup.util.SyncClientConfigurationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;

public abstract class AbstractBrokerDirectorySwitchProvisioningProcessor implements BrokerDirectorySwitchProvisioningProcessor {

    private static final Logger log = LoggerFactory.getLogger(AbstractBrokerDirectorySwitchProvisioningProcessor.class);
    /**
     * Not read in this class; it is protected so subclasses can share the same warning text.
     */
    protected static final String DOMAIN_MISMATCH_WARNING_MESSAGE = "Unable to validate domain. AD lookup failed or the domain does not match targetDomain";
    /**
     * Length of the random alphanumeric string used as the client id of a new sync client
     * configuration, and so also as the requested OAuth2 client id.
     */
    private static final int BROKER_SYNC_CLIENT_ID_SUFFIX_LENGTH = 32;
    /**
     * Every sync client configuration created here starts with token generation turned off.
     */
    private static final boolean BROKER_SYNC_CLIENT_DEFAULT_GENERATE_TOKEN = false;
    private final SyncClientConfigurationService syncClientConfigurationService;
    private final OAuth2ClientService oAuth2ClientService;
    private final IdentityProviderService identityProviderService;
    private final MessageSource messageSource;
    protected final BrokerDirectorySwitchProvisioningTransformer directorySwitchProvisioningTransformer;
    protected final ContextPassingExecutor executor;
    private final OAuth2ClientTransformer oAuth2ClientTransformer;
    private final DirectorySwitchProvisioningDataService directorySwitchProvisioningDataService;
    private final EntityFactory entityFactory;

    @Autowired
    protected AbstractBrokerDirectorySwitchProvisioningProcessor(
            final SyncClientConfigurationService syncClientConfigurationService,
            final OAuth2ClientService oAuth2ClientService,
            final IdentityProviderService identityProviderService,
            final BrokerDirectorySwitchProvisioningTransformer directorySwitchProvisioningTransformer,
            final MessageSource messageSource,
            @Qualifier("businessOperationsExecutorFederation")
            final ContextPassingExecutor executor,
            final OAuth2ClientTransformer oAuth2ClientTransformer,
            final DirectorySwitchProvisioningDataService directorySwitchProvisioningDataService,
            final EntityFactory entityFactory) {
        this.syncClientConfigurationService = syncClientConfigurationService;
        this.oAuth2ClientService = oAuth2ClientService;
        this.identityProviderService = identityProviderService;
        this.directorySwitchProvisioningTransformer = directorySwitchProvisioningTransformer;
        this.messageSource = messageSource;
        this.executor = executor;
        this.oAuth2ClientTransformer = oAuth2ClientTransformer;
        this.directorySwitchProvisioningDataService = directorySwitchProvisioningDataService;
        this.entityFactory = entityFactory;
    }

    /**
     * Receives the tracker that execute has already filled with the tenant, the copied original
     * directory and the original identity provider properties. Any exception thrown here leads
     * execute to roll back with that tracker, so state that a rollback must undo should be
     * recorded in it.
     */
    public abstract BrokerDirectorySwitchProvisioningResponse performSwitch(final BrokerDirectorySwitchProvisioningRequest request,
                                                                            final BrokerDirectory brokerDirectory,
                                                                            final BrokerDirectorySwitchProvisioningOperationTracker tracker);
    /**
     * Expected to throw to reject a request. It runs before anything is changed, but a throw still
     * passes through the same error response and rollback path in execute.
     */
    public abstract void validate(final BrokerDirectorySwitchProvisioningRequest request,
                                  final BrokerDirectory brokerDirectory);

    @Override
    public BrokerDirectorySwitchProvisioningResponse execute(final BrokerDirectorySwitchProvisioningRequest request,
                                                             final BrokerDirectory brokerDirectory) {
        // The copy is taken before validate and performSwitch run, so the tracker holds the
        // directory as it was before any change made by the switch.
        final Directory initialDirectory = brokerDirectory.getDirectory().copy(entityFactory);
        BrokerDirectorySwitchProvisioningOperationTracker tracker = new BrokerDirectorySwitchProvisioningOperationTracker()
                .withTenantId(request.getTenantId())
                .withOriginalDirectory(initialDirectory);
        BrokerDirectorySwitchProvisioningResponse response;
        try {
            validate(request, brokerDirectory);
            // Blocks on the lookup so that the identity provider's properties are in the tracker
            // before performSwitch changes anything. The lookup also fails when the provider is
            // not linked to this directory, which aborts the switch like a validation error.
            tracker.withOriginalIdentityProviders(List.of(directorySwitchProvisioningTransformer.toIdentityProviderProperties(
                    getIdentityProviderOrThrow(
                            request.getTenantId(),
                            brokerDirectory.getDirectory().getId(),
                            request.getIdentityProvider().getIdpId()
                    ).join()
            )));
            response = performSwitch(request, brokerDirectory, tracker);
            log.info("Provisioning type switch completed successfully");
        } catch (Exception exception) {
            log.error("Provisioning type switch completed with error: ", exception);
            response = handleDirectorySwitchProvisioningErrorResponse(exception, brokerDirectory, request);
            directorySwitchProvisioningDataService.rollback(tracker);
        }
        return response;
    }

    /**
     * Chains three steps: fetch the provider with the directory-membership check, apply the
     * subclass's patch, then persist through identityProviderService. A failure at any step
     * completes the returned future exceptionally.
     */
    protected CompletableFuture<IdentityProvider> updateIdentityProvider(final String tenantId,
                                                                         final UUID directoryId,
                                                                         final BrokerIdentityProviderTO patchingIdentityProvider) {
        final UUID idpId = patchingIdentityProvider.getIdpId();
        log.info("Updating Identity Provider with idpId {}", idpId);
        return getIdentityProviderOrThrow(tenantId, directoryId, idpId)
                .thenApply(idp -> patchIdentityProviderAttributes(idp, patchingIdentityProvider))
                .thenCompose(identityProviderService::updateIdentityProvider);
    }

    /**
     * Its return value is what gets saved, and in updateIdentityProviderAndAssignDirectory its
     * return value also receives the new directory list, so it must return the provider object to
     * store.
     */
    public abstract IdentityProvider patchIdentityProviderAttributes(final IdentityProvider identityProvider,
                                                                     final BrokerIdentityProviderTO patchingIdentityProvider);

    protected CompletableFuture<IdentityProvider> getIdentityProviderOrThrow(final String tenantId,
                                                                             final UUID directoryId,
                                                                             final UUID idpId) {
        // An exception thrown inside validateDirectoryInIdp completes this future exceptionally
        // rather than being thrown to the caller.
        return identityProviderService.getIdentityProvider(tenantId, idpId, Boolean.TRUE)
                .thenApply(identityProvider -> validateDirectoryInIdp(identityProvider, directoryId));
    }

    private IdentityProvider validateDirectoryInIdp(IdentityProvider identityProvider,
                                                    UUID directoryId) {
        // A provider with a null or empty directory list fails with the "required" variant. Only a
        // non-empty list that lacks the id fails with the "not found" variant, which carries the
        // id.
        if (CollectionUtils.isEmpty(identityProvider.getDirectoryIds())) {
            throw new BrokerDirectorySwitchProvisioningValidationRequestException().forRequiredDirectoryInIdpException();
        }
        if (!identityProvider.getDirectoryIds().contains(directoryId)) {
            throw new BrokerDirectorySwitchProvisioningValidationRequestException().forNotFoundDirectoryInIdpException(directoryId);
        }
        return identityProvider;
    }

    protected CompletableFuture<OAuth2Client> createOAuth2Client(final String tenantId, final String clientId) {
        log.info("Creating OAuth 2 client with clientId : {}", clientId);
        OAuth2ClientDb client = oAuth2ClientTransformer.toOAuth2InternalClient(clientId);
        client.setTenantId(tenantId);
        // The OAuth2 client is created with the false flag. The access token TTL on the returned
        // object is converted from seconds to minutes before it is handed back; the conversion
        // changes only that returned object.
        return oAuth2ClientService.createOAuth2Client(client, false).thenApply(oAuth2Client -> {
            oAuth2Client.setAccessTokenTTL(OAuth2Util.convertSecondsToMinutes(oAuth2Client.getAccessTokenTTL()));
            return oAuth2Client;
        });
    }

    protected CompletableFuture<SyncClientConfiguration> createOauthClientsAndSyncClientConfigurations(
            final String tenantId, final UUID directoryId, final Set<Domain> domains) {
        // Reuses an existing configuration when one is found for the directory, so repeated
        // switches do not create a second OAuth2 client. If several are found, the one returned is
        // whichever the set's iterator yields first.
        return getSyncClientConfigurationByDirectoryId(tenantId, directoryId).thenCompose(syncClientConfigurationsForCreate -> {
            if (!CollectionUtils.isEmpty(syncClientConfigurationsForCreate)) {
                return CompletableFuture.completedFuture(syncClientConfigurationsForCreate.stream().iterator().next());
            } else {
                log.info("Creating OAuth2 client and SyncClientConfiguration associated with directory id if not exists {}", directoryId);
                SyncClientConfiguration syncClientConfiguration = generateAndSetSyncClientConfiguration(tenantId, domains);
                // The OAuth2 client is created before the configuration is saved. The saved
                // configuration takes the client id the service returned, not the generated one,
                // and is linked only to this directory. If client creation fails, nothing is
                // saved.
                return createOAuth2Client(tenantId, syncClientConfiguration.getClientId()).thenCompose(client ->
                        syncClientConfigurationService.save(
                                syncClientConfiguration.withClientId(client.getClientId()).withDirectoryIds(Set.of(directoryId))
                        ));
            }
        });
    }

    /**
     * The default domain is the first domain in set iteration order. An empty set makes
     * requireNonNull throw a NullPointerException.
     */
    private SyncClientConfiguration generateAndSetSyncClientConfiguration(final String tenantId, final Set<Domain> domains){
        // A first domain whose name is null also ends in the NullPointerException, because map
        // yields an empty Optional and orElse returns null.
        return new SyncClientConfigurationDb().withTenantId(tenantId)
                .withDefaultDomain(Objects.requireNonNull(domains
                        .stream()
                        .findFirst()
                        .map(Domain::getName)
                        .orElse(null)
                ))
                .withClientId(RandomStringUtils.secure().nextAlphanumeric(BROKER_SYNC_CLIENT_ID_SUFFIX_LENGTH))
                .withGenerateToken(BROKER_SYNC_CLIENT_DEFAULT_GENERATE_TOKEN);
    }

    protected CompletableFuture<Set<SyncClientConfiguration>> getSyncClientConfigurationByDirectoryId(final String tenantId,
                                                                                                    final UUID directoryId) {
        // Loads every configuration of the tenant and keeps only what
        // filterSyncClientConfigurationForDeletion returns for this directory id. An empty result
        // is what makes the caller create a new one.
        return syncClientConfigurationService.getAll(tenantId)
                .thenApply(syncClientConfigurations ->
                        SyncClientConfigurationUtils.filterSyncClientConfigurationForDeletion(syncClientConfigurations, directoryId));
    }

    protected CompletableFuture<IdentityProvider> updateIdentityProviderAndAssignDirectory(final String tenantId,
                                                                                           final UUID existingDirectoryId,
                                                                                           final UUID newDirectoryId,
                                                                                           final BrokerIdentityProviderTO patchingIdentityProvider) {
        final UUID idpId = patchingIdentityProvider.getIdpId();
        log.info("Updating Identity Provider {} with new directory id {}", idpId, newDirectoryId);
        // The membership check uses the existing directory id, and the new id is appended
        // afterwards. The directory list comes from the fetched provider, not from the patched
        // result. For example, a provider linked to [A], with new id B, is saved with [A, B].
        return getIdentityProviderOrThrow(tenantId, existingDirectoryId, idpId)
                .thenApply(identityProvider -> patchIdentityProviderAttributes(identityProvider, patchingIdentityProvider)
                        .withDirectoryIds(addDirectoryIds(identityProvider.getDirectoryIds(), newDirectoryId)))
                .thenCompose(identityProviderService::updateIdentityProvider);
    }

    /**
     * Copies into a new list so the provider's own list is not modified. A null or empty input
     * yields a list holding only the new id. There is no duplicate check, so an id already present
     * is added a second time.
     */
    private List<UUID> addDirectoryIds(List<UUID> directoryIds, final UUID directoryId) {
        List<UUID> allDirectoryIds = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(directoryIds)) {
            allDirectoryIds.addAll(directoryIds);
        }
        allDirectoryIds.add(directoryId);
        return allDirectoryIds;
    }

    private BrokerDirectorySwitchProvisioningResponse handleDirectorySwitchProvisioningErrorResponse(final Exception exception,
                                                                                                     final BrokerDirectory brokerDirectory,
                                                                                                     final BrokerDirectorySwitchProvisioningRequest request) {
        // Only the cause returned by cleanseTop decides the message branch. The prefix is always
        // kept, so the result reads "Failed to switch provisioning: Error message: " followed by
        // the detail.
        Throwable realCause = ExceptionUtils.cleanseTop(exception);
        String message = "Failed to switch provisioning: Error message: ";
        // The parameter values are passed in the iteration order of the parameters map. The
        // exception's own message is the fallback when localization fails or gives nothing.
        if (realCause instanceof FormattableRuntimeException fre) {
            message += getLocalizedMessage(fre.getKey(), fre.getParameters().values().toArray(), realCause.getMessage());
        } else if (realCause instanceof MultiFormattableRuntimeException mfre) {
            List<Formattable> formattableList = mfre.getFormattables();
            // Only the first formattable is used. With an empty list the message is just the
            // prefix, with no detail.
            if (!formattableList.isEmpty()) {
                Formattable fre = formattableList.get(0);
                message += getLocalizedMessage(fre.getKey(), fre.getParameters().values().toArray(), realCause.getMessage());
            }
        } else {
            // A null message from the cause is appended as the text "null".
            message += realCause.getMessage();
        }

        return directorySwitchProvisioningTransformer.transformToDirectorySwitchProvisioningResponseWithError(
                brokerDirectory, request, message
        );
    }

    /**
     * Always resolves in Locale.US whatever the caller's locale. Any exception from the message
     * source is logged and replaced by the default message, so building the error response never
     * fails here.
     */
    private String getLocalizedMessage(String key, Object[] parameters, String defaultMessage) {
        try {
            return messageSource.getMessage(key, parameters, defaultMessage, Locale.US);
        } catch (Exception e) {
            log.error("Exception while converting key : {} and default message : {} with locale : {}", key, defaultMessage, Locale.US, e);
        }
        return defaultMessage;
    }

    /**
     * Copies the IDM attribute, the SAML attribute format and the SAML attribute name into a new
     * SamlIdentityInfo.
     */
    protected SamlIdentityInfo toSamlIdentityInfo(
            SamlProfileTO.SamlIdentityAttributeTO samlIdentityAttributeTO) {
        return new SamlIdentityInfo()
                .withIdmAttribute(samlIdentityAttributeTO.getIdmAttribute())
                .withSamlAttributeFormat(samlIdentityAttributeTO.getSamlAttributeFormat())
                .withSamlAttributeName(samlIdentityAttributeTO.getSamlAttributeName());
    }

}
