package com.vmware.vidm.usergroup;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.usergroup.model.DirectoryEntity;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;
import com.vmware.vidm.usergroup.model.exceptions.DirectoryDomainResolutionException;
import com.vmware.vidm.usergroup.model.exceptions.DirectoryIdImmutableException;
import com.vmware.vidm.usergroup.model.exceptions.SyncClientNotAllowedToProvisionToDirectoryException;
import com.vmware.vidm.usergroup.service.DirectoryService;
import com.vmware.vidm.usergroup.service.SyncClientConfigurationService;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service to resolve directory and domain
 *
 *
 * !!!This class should be a spring bean!!!
 */
@Service
@TraceSubsegment
public class DirectoryDomainResolverService {

    private static final Logger log = LoggerFactory.getLogger(DirectoryDomainResolverService.class);

    /**
     * These named booleans fill Resolution's domainDefaulted flag so call sites read clearly.
     */
    private static final boolean DOMAIN_DEFAULTED = true;
    private static final boolean DOMAIN_NOT_DEFAULTED = false;
    private static final String WS1_SUPPORT_DOMAIN = "ws1-support";

    private final SyncClientConfigurationService syncClientConfigurationService;
    private final DirectoryService directoryService;
    private final ContextPassingExecutor executor;

    public DirectoryDomainResolverService(SyncClientConfigurationService syncClientConfigurationService,
                                          DirectoryService directoryService,
                                          @Qualifier("businessOperationsExecutorUgs")
                                              ContextPassingExecutor executor) {
        this.syncClientConfigurationService = syncClientConfigurationService;
        this.directoryService = directoryService;
        this.executor = executor;
    }

    /**
     * Order matters here. First the client config is fetched and the directory resolved. Then, for
     * updates, the directory must be unchanged. Finally it must be allowed for the sync client.
     * Any failing step completes the returned future exceptionally.
     */
    public <T extends DirectoryEntity<? extends DirectoryEntity>> CompletableFuture<Resolution> resolveDirectoryAndDomain(
        T entity, Optional<T> existingEntityOpt, Optional<String> clientIdOptional) {

        // A null domain and an empty domain compare equal, because defaultString maps null to "".
        // So a domain missing on both entities takes the existing-entity path. The composed stages
        // run on the business operations executor.
        return fetchSyncClientConfig(entity.getTenantId(), clientIdOptional).thenComposeAsync(
            syncClientConfigurationOpt -> existingEntityOpt.filter(existingEntity -> StringUtils
                    .defaultString(existingEntity.getDomain()).equalsIgnoreCase(StringUtils.defaultString(entity.getDomain()))
                // If domain has not changed, simply resolve it from the directoryId on the existing entity.
                ).map(existingEntity -> resolveFromExistingEntity(existingEntity, syncClientConfigurationOpt))
                // Otherwise, we need to follow all resolution paths
                .orElseGet(() -> resolveDomainAndDirectory(entity, syncClientConfigurationOpt))
                // In case of updates, users cannot change the directoryId, so ensure this invariant holds at the end.
                .thenApply(resolution -> existingEntityOpt.map(
                    existingEntity -> validateResolvedDirectoryForUpdate(resolution, existingEntity)
                ).orElse(resolution)).thenApply(resolution ->
                    // ensure resolved directory is still in list of config for sync, if any.
                    syncClientConfigurationOpt.map(syncClientConfig ->
                        validateResolvedDirectoryForSyncClient(resolution, syncClientConfig))
                        .orElse(resolution)), executor);
    }

    public CompletableFuture<Boolean> isWs1SupportDomain(String domainName) {
        // A null domainName yields false, and no lookup is made.
        return CompletableFuture.completedFuture(WS1_SUPPORT_DOMAIN.equalsIgnoreCase(domainName));
    }

    private Resolution validateResolvedDirectoryForUpdate(Resolution resolution, DirectoryEntity<?> existingEntity) {
        // Internal ids are compared here, while the sync-client check uses the public id.
        if (resolution.getDirectory().getInternalId().equals(existingEntity.getDirectoryInternalId())) {
            return resolution;
        }
        log.warn("Directory resolved for update {} does not match existing directory on entity {}",
            resolution.getDirectory().getInternalId(), existingEntity.getDirectoryInternalId());
        throw new DirectoryIdImmutableException();
    }

    private CompletableFuture<Resolution> resolveFromExistingEntity(DirectoryEntity<?> existingEntity,
                                                                    Optional<SyncClientConfiguration> syncClientConfigurationOpt) {
        return directoryService
                .findByInternalId(existingEntity.getTenantId(), existingEntity.getDirectoryInternalId())
                .thenApply(optionalDirectory -> optionalDirectory.orElseThrow(() -> {
                    log.warn("Cannot resolve directory with internalId: {} for entity due to directory not exist",
                            existingEntity.getDirectoryInternalId());
                    return DirectoryDomainResolutionException.withMissingDirectory();
                }))
                .thenApply(directory -> new Resolution(directory, existingEntity.getDomain(),
                    DOMAIN_NOT_DEFAULTED, syncClientConfigurationOpt));
    }

    private Resolution validateResolvedDirectoryForSyncClient(Resolution resolution, SyncClientConfiguration syncClientConfiguration) {
        // A null or empty set leaves the client unrestricted.
        if (CollectionUtils.isEmpty(syncClientConfiguration.getDirectoryIds())) {
            // if sync client has no directories configured, then its not restricted to any.
            return resolution;
        }
        // Membership is checked against the directory's public id, not its internal id.
        if (!syncClientConfiguration.getDirectoryIds().contains(resolution.getDirectory().getId())) {
            log.warn("Resolved directory id {} is not present in sync client configured directories {}",
                resolution.getDirectory(), syncClientConfiguration.getDirectoryIds());
            throw SyncClientNotAllowedToProvisionToDirectoryException.withNotAllowedToProvisionToDirectory(
                syncClientConfiguration.getClientId(), resolution.getDirectory().getName()
            );
        }
        return resolution;
    }

    /**
     *
     * In case syncclientconfig exists:
     * If there is exactly 1 directory set in sync client config and that directory is dynamic, it is used
     * together with the domain on the entity.
     *
     * 2.2 Otherwise we check if the entity being created/updated has a domain value.
     * 2.2.1 If it does not, then we use the defaultDomain from syncclientconfig to resolve the directory;
     * if no defaultDomain is configured, we error.
     * If it does, the directory is resolved from the domain on the entity.
     *
     * 6 When syncclientconfig does not exist, then resolved directory is determined based on domain on the entity.
     * If domain is not specified, we error.
     */
    private CompletableFuture<Resolution> resolveDomainAndDirectory(DirectoryEntity<?> entity,
                                                                    Optional<SyncClientConfiguration> syncClientConfigurationOpt) {
        // If syncclientconfig has been configured,
        return syncClientConfigurationOpt.map(clientConfig ->
                // handles the scenario where there is only 1 directoryId is set in syncclientconfig and is dynamic
                resolveWhenSingleDirectoryConfiguredIsDynamic(clientConfig, entity).thenCompose(resolutionOptional ->
                        resolutionOptional.map(CompletableFuture::completedFuture).orElseGet(() ->
                                // Otherwise
                                // check whether entity has a domain, i.e. case 2.2
                                StringUtils.isBlank(entity.getDomain()) ?
                                        // we resolve default domain from consumer config, i.e. case 2.2.1
                                        resolveDomainWhenNotExist(clientConfig, entity.getTenantId()) :
                                        // else parse domain in the entity
                                        resolveDirectory(entity.getTenantId(), entity.getDomain(),
                                                DOMAIN_NOT_DEFAULTED, syncClientConfigurationOpt)
                        ))
                // if syncclientconfig has not been set, then depend on if entity contains domain or not
                // When entity has no domain, then we cant resolve.
             ).orElseGet(() -> {
                // check domain set on entity, which is required.
                String domain = Optional.ofNullable(entity.getDomain())
                        .filter(StringUtils::isNotBlank)
                        .orElseThrow(() -> {
                            // This is reached only when no sync client config applies, so there is
                            // no default domain to fall back on.
                            log.warn("Cannot resolve directory and domain for entity due to domain is missing");
                            return DirectoryDomainResolutionException.withMissingDomainCannotBeResolved();
                        });
                // Case 6: syncclient config not exist, domain has value, hence resolve directory
                return resolveDirectory(entity.getTenantId(), domain, DOMAIN_NOT_DEFAULTED, Optional.empty());
             });
    }

    private CompletableFuture<Optional<Resolution>> resolveWhenSingleDirectoryConfiguredIsDynamic(
            SyncClientConfiguration syncClientConfiguration,
            DirectoryEntity<?> entity) {
        Set<UUID> directoryIds = syncClientConfiguration.getDirectoryIds();
        // Only exactly one configured id qualifies. Null, zero or several ids fall through to
        // domain-based resolution.
        if (directoryIds != null && directoryIds.size() == 1) {
            UUID directoryId = directoryIds.iterator().next();
            // find the directory and check if its dynamic
            return directoryService.findById(entity.getTenantId(), directoryId)
                    .thenCompose(directoryOptional -> {
                        // A configured id that does not exist fails the resolution instead of
                        // falling through.
                        Directory directory = directoryOptional.orElseThrow(() -> {
                            log.warn("DirectoryId configured in syncclientconfig for client {} could not be found",
                                    syncClientConfiguration.getClientId());
                            return DirectoryDomainResolutionException.withMissingDirectory();
                        });
                        // A dynamic directory accepts the entity's domain as given, even a blank
                        // or null one, without looking it up.
                        if (directory.isDynamicDomainSupported()) {
                            return CompletableFuture.completedFuture(Optional.of(
                                    new Resolution(directory, entity.getDomain(),
                                        DOMAIN_NOT_DEFAULTED, Optional.of(syncClientConfiguration)))
                            );
                        } else {
                            // An empty result tells the caller to continue with domain-based
                            // resolution.
                            return CompletableFuture.completedFuture(Optional.empty());
                        }
                    });
        } else {
            return CompletableFuture.completedFuture(Optional.empty());
        }
    }

    private CompletableFuture<Optional<SyncClientConfiguration>> fetchSyncClientConfig(
        String tenantId, Optional<String> clientIdOpt) {
        // A blank client id is treated like an absent one, so no config lookup happens.
        return clientIdOpt.filter(StringUtils::isNotBlank).map(clientId ->
            syncClientConfigurationService.get(tenantId, clientId)
        ).orElse(CompletableFuture.completedFuture(Optional.empty()));
    }

    /**
     * 2.2.1 If the entity has no domain, then we use the defaultDomain from syncclientconfig to set the domain
     * for the entity.
     */
    private CompletableFuture<Resolution> resolveDomainWhenNotExist(
        SyncClientConfiguration syncClientConfiguration,
        String tenantId) {
        // The entity has no domain either at this point, so nothing is left to resolve from.
        if (StringUtils.isBlank(syncClientConfiguration.getDefaultDomain())) {
            log.warn("Domain could not be resolved from syncclientconfig with multiple directories for client {}",
                    syncClientConfiguration.getClientId());
            throw DirectoryDomainResolutionException.withDefaultDomainAndResourceDomainNotPresent();
        } else {
            log.debug("Setting default domain {} from syncclientconfig for client {}",
                    syncClientConfiguration.getDefaultDomain(), syncClientConfiguration.getClientId());
            // DOMAIN_DEFAULTED records that the domain came from config rather than from the
            // entity.
            return resolveDirectory(tenantId, syncClientConfiguration.getDefaultDomain(),
                DOMAIN_DEFAULTED, Optional.of(syncClientConfiguration));
        }
    }

    private CompletableFuture<Resolution> resolveDirectory(String tenantId,
                                                           String domainName,
                                                           boolean domainDefaulted,
                                                           Optional<SyncClientConfiguration> syncClientConfigurationOpt) {
        // The lookup ignores case, but the resolution keeps domainName as passed in, not the
        // stored casing.
        return directoryService.findDirectoryByDomainNameIgnoreCase(tenantId, domainName)
                .thenApply(directoryOptional -> directoryOptional.map(directory ->
                    new Resolution(directory, domainName, domainDefaulted, syncClientConfigurationOpt)
                ).orElseThrow(() -> {
                    log.warn("Domain resolved {} could not be found", domainName);
                    return DirectoryDomainResolutionException.withInvalidDomain(domainName);
                }));
    }

    @ParametersAreNonnullByDefault
    public static class Resolution {
        private Directory directory;
        private String domain;
        private boolean domainDefaulted;
        private SyncClientConfiguration syncClientConfiguration;

        public Resolution(Directory directory, String domain, boolean domainDefaulted,
            Optional<SyncClientConfiguration> syncClientConfigurationOpt
        ) {
            this.directory = directory;
            this.domain = domain;
            this.domainDefaulted = domainDefaulted;
            // The config is stored as nullable, and the getter wraps it back into an Optional.
            this.syncClientConfiguration = syncClientConfigurationOpt.orElse(null);
        }

        public Directory getDirectory() {
            return directory;
        }

        public String getDomain() {
            return domain;
        }

        public boolean isDomainDefaulted() {
            return domainDefaulted;
        }

        public Optional<SyncClientConfiguration> getSyncClientConfiguration() {
            return Optional.ofNullable(syncClientConfiguration);
        }
    }
}
