/*
 * Shared base for the SCIM user and group services that limits what a sync client can see to the
 * directories configured for it. Both helpers first ask SyncClientConfigurationService for the
 * client's directory UUIDs: an empty Optional means no restriction, a present list is the allowed
 * set, and an empty list allows nothing. For searches the allowed set is ANDed into the caller's
 * SCIM filter. For single lookups the entity's directory is loaded and checked against the set.
 * Every stage after the first runs on the injected executor.
 */
package com.vmware.vidm.usergroup.service;

import com.google.common.annotations.VisibleForTesting;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.filters.Filter;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.model.DirectoryEntity;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.exceptions.SyncClientNotAllowedToProvisionToDirectoryException;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNotFoundException;
import com.vmware.vidm.usergroup.model.exceptions.scim.ScimAttributesConversionException;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public class ScimBaseService {

    private static final Logger log = LoggerFactory.getLogger(ScimBaseService.class);

    protected final DirectoryService directoryService;
    protected final ContextPassingExecutor executor;
    protected final SyncClientConfigurationService syncClientConfigurationService;

    public ScimBaseService(DirectoryService directoryService,
                           SyncClientConfigurationService syncClientConfigurationService,
                           final @Qualifier("businessOperationsExecutorUgs") ContextPassingExecutor executor) {
        this.directoryService = directoryService;
        this.syncClientConfigurationService = syncClientConfigurationService;
        this.executor = executor;
    }

    /**
     * Yields null when there is no restriction and no filter, which callers pass on as "match
     * everything". A restricted client with no directories fails the future with
     * SyncClientNotAllowedToProvisionToDirectoryException instead of searching.
     */
    @VisibleForTesting
    protected CompletableFuture<Filter> getFilterAndRestrictDirectories(String tenantId, Optional<String> clientIdOpt, Filter filter) {
        return syncClientConfigurationService.getAllDirectoryUuids(tenantId, clientIdOpt)
                .thenApplyAsync(restrictedDirectoriesOpt -> {
                    Optional<Filter> filterIncludingDirectoriesOpt = createFilterIncludingRestrictedDirectories(filter, restrictedDirectoriesOpt);
                    if (restrictedDirectoriesOpt.isPresent() && !filterIncludingDirectoriesOpt.isPresent()) {
                        log.warn("Sync client {} has no directories, not allowed to search for entities", clientIdOpt);
                        throw SyncClientNotAllowedToProvisionToDirectoryException.withNotAllowedToSearch(clientIdOpt.toString());
                    }
                    return filterIncludingDirectoriesOpt.orElse(null);
                }, executor);
    }

    /**
     * The directory is loaded when the client is restricted or when the caller asks for it. It is
     * checked only when both a client id and a restriction are present. The returned pair holds
     * the directory only if shouldFetchDirectory is true, so a directory loaded just for the check
     * is not handed back.
     */
    @VisibleForTesting
    protected <T extends DirectoryEntity<? extends DirectoryEntity>> CompletableFuture<Pair<T, Optional<Directory>>> fetchAndValidateEntityDirectory(String tenantId, Optional<String> clientIdOpt, T entity, UUID entityId, boolean shouldFetchDirectory) {
        return syncClientConfigurationService.getAllDirectoryUuids(tenantId, clientIdOpt)
                .thenComposeAsync(restrictedDirectoriesOpt ->
                        getDirectoryIfNeeded(tenantId, entity, shouldFetchDirectoryUuidWhenGettingEntity(restrictedDirectoriesOpt, shouldFetchDirectory), entityId)
                                .thenApplyAsync(entityDirectoryOpt -> {
                                    if (clientIdOpt.isPresent() && restrictedDirectoriesOpt.isPresent()) {
                                        validateEntityDirectoryPresentInRestrictedDirectories(clientIdOpt.get(), entityDirectoryOpt, restrictedDirectoriesOpt.get(), entityId);
                                    }
                                    if (shouldFetchDirectory) {
                                        return Pair.of(entity, entityDirectoryOpt);
                                    }
                                    return Pair.of(entity, Optional.empty());
                                }, executor), executor);
    }

    /**
     * Returns empty only when a present restriction list is empty, which the caller turns into an
     * error. With no restriction the original filter is returned as-is, possibly as empty for
     * null.
     */
    private Optional<Filter> createFilterIncludingRestrictedDirectories(@Nullable Filter originalFilter, Optional<List<UUID>> restrictedDirectoriesOpt) {
        if (!restrictedDirectoriesOpt.isPresent()) {
            return Optional.ofNullable(originalFilter);
        }

        final List<UUID> restrictedDirectories = restrictedDirectoriesOpt.get();
        if (restrictedDirectories.isEmpty()) {
            return Optional.empty();
        }
        final List<Filter> directoryFilters = new ArrayList<>();
        for (UUID directoryId : restrictedDirectories) {
            try {
                // Filter.eq declares a checked BadRequestException; it is rethrown as a conversion
                // exception so it can leave the lambda.
                directoryFilters.add(Filter.eq("directoryUuid", directoryId.toString()));
            } catch (BadRequestException e) {
                log.error("Error while building restricted directory filter for user search", e);
                throw ScimAttributesConversionException.withFailConversion();
            }
        }

        // For [A] the filter is directoryUuid eq A. For [A, B] it is (directoryUuid eq A or
        // directoryUuid eq B). For a caller filter userName eq "x" and [A], the result is userName
        // eq "x" and directoryUuid eq A.
        Filter directoryFilter = directoryFilters.size() > 1 ? Filter.or(directoryFilters) : directoryFilters.get(0);

        Filter combinedFilter = originalFilter == null ? directoryFilter : Filter.and(originalFilter, directoryFilter);
        return Optional.of(combinedFilter);
    }

    /**
     * An empty Optional fails with DirectoryNotFoundException. With a restriction present,
     * fetchAndValidateEntityDirectory always forces the fetch, so a missing directory already
     * failed in getDirectoryIfNeeded.
     */
    private void validateEntityDirectoryPresentInRestrictedDirectories(String clientId, Optional<Directory> entityDirectoryOpt, List<UUID> restrictedSyncClientDirectoryUuids, UUID resourceId) {
        Directory entityDirectory = entityDirectoryOpt.orElseThrow(() -> DirectoryNotFoundException.forResource(resourceId.toString()));
        // Matches the directory's id against each allowed UUID with Objects.equals; no match means
        // the client may not read this entity.
        if (restrictedSyncClientDirectoryUuids.stream().noneMatch(directoryUuid -> Objects.equals(entityDirectory.getId(), directoryUuid))) {
            log.warn("Sync client {} not allowed to access resource {} in directory {}", clientId, resourceId, entityDirectory.getId());
            throw SyncClientNotAllowedToProvisionToDirectoryException.withNotAllowedToReadFromDirectory(clientId, entityDirectory.getName());
        }
    }

    /**
     * If the entity's directory internal id resolves to nothing, the future fails with
     * DirectoryNotFoundException naming the entity id, not the directory.
     */
    private <T extends DirectoryEntity<? extends DirectoryEntity>> CompletableFuture<Optional<Directory>> getDirectoryIfNeeded(String tenantId, T entity, boolean shouldFetchDirectory, UUID entityId) {
        if (!shouldFetchDirectory) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return directoryService.findByInternalId(tenantId, entity.getDirectoryInternalId())
                .thenApply(optionalDirectory -> optionalDirectory.orElseThrow(() -> DirectoryNotFoundException.forResource(entityId.toString())))
                .thenApply(Optional::of);
    }

    private boolean shouldFetchDirectoryUuidWhenGettingEntity(Optional<List<UUID>> restrictedDirectories, boolean shouldFetchDirectory) {
        return restrictedDirectories.isPresent() || shouldFetchDirectory;
    }
}
