/*
 * Asynchronous persistence contract for ProvisioningState rows scoped by tenant and directory
 * internal id, each method returning a CompletableFuture. Methods cover saving states, updating
 * them after evaluation and after publish, recording publish failures, reads by resource type or
 * internal ids, and paged lookups of memberships and of resources lacking a target id. Many
 * methods carry @ParametersAreNonnullByDefault, which puts null arguments outside their contract;
 * getAll instead marks nullability on each parameter.
 */
package com.vmware.vidm.usergroup.datastore.provisioning;

import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.ProvisioningStateCountByResourceType;
import com.vmware.vidm.usergroup.model.UGMembershipProvisioningHolder;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.model.business.ProvisioningStateDetails;
import com.vmware.vidm.usergroup.model.business.ProvisioningStateLastError;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;

public interface ProvisioningStateDataService {

    /**
     * The annotation applies to this method only, making the list argument non-null by contract.
     */
    @ParametersAreNonnullByDefault
    CompletableFuture<Void> updateAllAfterEvaluation(List<ProvisioningState> provisioningStates);

    /**
     * Unlike updateAllAfterEvaluation, this yields the saved list back, so callers can continue
     * with the stored instances rather than their inputs.
     */
    @ParametersAreNonnullByDefault
    CompletableFuture<List<ProvisioningState>> saveAll(List<ProvisioningState> provisioningStates);

    /**
     * Takes the states to keep, the internal ids to delete and one evaluatedAt time for the call;
     * the ids form a Set, so the same id cannot appear twice.
     */
    @ParametersAreNonnullByDefault
    CompletableFuture<Void> updateAllAfterPublish(
        List<ProvisioningState> availableProvisioningStates, Set<Long> internalIdsForDelete, LocalDateTime evaluatedAt);

    /**
     * Returns a Spring Slice, not a Page, so no total count comes back, only whether more rows
     * follow. lowerBound is the only nullable parameter; idOffset and limit are the remaining
     * controls on which rows come back.
     */
    CompletableFuture<Slice<ProvisioningState>> getAll(
        @Nonnull String tenantId,
        @Nonnull Integer directoryInternalId,
        @Nullable LocalDateTime lowerBound,
        @Nonnull LocalDateTime upperBound,
        @Nonnull Long idOffset,
        int limit
    );

    /**
     * Selection uses tenant, directory, resource type and the id list together, all non-null by
     * contract.
     */
    @ParametersAreNonnullByDefault
    CompletableFuture<Void> deleteAllByResourceInternalIdIn(
        String tenantId,
        Integer directoryInternalId,
        ProvisioningResourceType resourceType,
        List<Long> resourceInternalIds
    );

    /**
     * Takes the same four-part filter as deleteAllByResourceInternalIdIn, so a caller can read the
     * rows that call would target.
     */
    @ParametersAreNonnullByDefault
    CompletableFuture<List<ProvisioningState>> findAllByResourceInternalIdIn(
        String tenantId,
        Integer directoryInternalId,
        ProvisioningResourceType resourceType,
        List<Long> resourceInternalIds
    );

    /**
     * Same arguments and result type as findAllByResourceInternalIdIn.
     */
    @ParametersAreNonnullByDefault
    CompletableFuture<List<ProvisioningState>> findAllByResourceInternalIdInFromWriter(
        String tenantId,
        Integer directoryInternalId,
        ProvisioningResourceType resourceType,
        List<Long> resourceInternalIds
    );

    /**
     * The three Optional ids are non-null under the annotation, so a caller that has no id passes
     * Optional.empty(), never null.
     */
    @ParametersAreNonnullByDefault
    CompletableFuture<List<ProvisioningStateDetails>> findAllByResourceType(
        String tenantId,
        Integer directoryInternalId,
        ProvisioningResourceType resourceType,
        Optional<UUID> id,
        Optional<UUID> groupId,
        Optional<UUID> userId,
        Pagination pagination
    );

    /**
     * Accepts any Iterable of internal ids, so a List or a Set both fit.
     */
    @ParametersAreNonnullByDefault
    CompletableFuture<Void> deleteAllByIdInBatch(Iterable<Long> ids);

    /**
     * Input is a Set of provisioning state internal ids, so duplicates collapse before the lookup.
     */
    @ParametersAreNonnullByDefault
    CompletableFuture<List<UGMembershipProvisioningHolder>> findUserAndGroupResourceTargetIdsForGivenMembershipProvisioningStates(
        String tenantId, Set<Long> provisioningStateInternalIds);

    /**
     * This method is not annotated, so the non-null default used elsewhere in this interface does
     * not formally cover its arguments.
     */
    CompletableFuture<List<ProvisioningState>> findAllByInternalIds(String tenantId, Set<Long> entityInternalIds);

    /**
     * Takes a batch of last-error records together with a single failedAt time for the whole
     * batch.
     */
    CompletableFuture<Void> updateForPublishFailures(List<ProvisioningStateLastError> provisioningStateLastErrors, LocalDateTime failedAt);

    /**
     * Returns a Spring Page, which also carries total element and page counts.
     */
    CompletableFuture<Page<ProvisioningState>> getProvisioningStatePageByTenantId(String tenantId, Pageable pageable);

    /**
     * Finds the failed deleted provisioning states, grouped by resource type.
     */
    CompletableFuture<Map<ProvisioningResourceType, Set<String>>> failedDeletedProvisioningStateByResourceType(
            String tenantId, Integer directoryInternalId);

    /**
     * Map keys are resource internal ids and values are target resource id strings; the future
     * yields a Set of Long internal ids.
     */
    CompletableFuture<Set<Long>> updateResourceIdInTargetBy(final String tenantId,
                                                  final Integer directoryInternalId,
                                                  final ProvisioningResourceType resourceType,
                                                  final Map<Long, String> resourceIdsByInternalId);

    /**
     * Paged with a Spring Pageable and yields only internal ids, so callers load full entities
     * separately.
     */
    CompletableFuture<Page<Long>> findResourceInternalIdForResourcesWithoutResourceIdInTarget(String tenantId,
                                                                                              Integer directoryInternalId,
                                                                                              ProvisioningResourceType resourceType,
                                                                                              Pageable pageable);

    /**
     * Internal ids arrive as a Set, so a repeated id is passed only once.
     */
    CompletableFuture<List<UGMembershipProvisioningHolder>> findMembershipsByUserResourceIdList(String tenantId,
                                                                                                Integer directoryInternalId,
                                                                                                Set<Long> internalIds);

    /**
     * Paged through a Spring Pageable, unlike findMembershipsByUserResourceIdList, which returns a
     * plain list.
     */
    CompletableFuture<Page<UGMembershipProvisioningHolder>> findMembershipsForNewUsersAndExistingGroups(final String tenantId,
                                                                                                        final Integer directoryInternalId,
                                                                                                        final Pageable pageable);

    /**
     * Takes no Pageable, so the caller sets neither page size nor page order for this reset.
     */
    CompletableFuture<Void> resetResourceIdInTargetPaginated(String tenantId, Integer directoryInternalId);

    /**
     * Yields a list of ProvisioningStateCountByResourceType entries for one tenant and directory.
     */
    CompletableFuture<List<ProvisioningStateCountByResourceType>> countProvisioningStateByResourceType(String tenantId,
                                                                                                       Integer directoryInternalId);
}
