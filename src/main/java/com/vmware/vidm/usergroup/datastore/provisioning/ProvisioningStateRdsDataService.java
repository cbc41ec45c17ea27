/*
 * Asynchronous data access for provisioning states: each public method wraps one or a few
 * repository calls in a CompletableFuture on the dbOperationsExecutor. Saves, the
 * resourceIdInTarget reset and some lookups use the JPA repository, bulk updates and deletes use
 * the custom repository, and most queries use the two read-only repositories. Business
 * ProvisioningState objects are cast to and from ProvisioningStateDb entities, and the create and
 * update paths check internalIds on the caller's thread before any async work. Resetting
 * resourceIdInTarget walks a tenant's states page by page, starting each page only after the
 * previous page's reset has finished.
 */
package com.vmware.vidm.usergroup.datastore.provisioning;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.datastore.AbstractRdsDataService;
import com.vmware.vidm.usergroup.datastore.entity.provisioning.ProvisioningStateDb;
import com.vmware.vidm.usergroup.datastore.entity.provisioning.ProvisioningStateLastErrorDb;
import com.vmware.vidm.usergroup.datastore.utils.RepositoryUtil;
import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.ProvisioningStateCountByResourceType;
import com.vmware.vidm.usergroup.model.UGMembershipProvisioningHolder;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.model.business.ProvisioningStateDetails;
import com.vmware.vidm.usergroup.model.business.ProvisioningStateLastError;
import com.vmware.vidm.usergroup.readonly.datastore.ProvisioningStateCustomReadOnlyOnlyRepository;
import com.vmware.vidm.usergroup.readonly.datastore.ProvisioningStateReadOnlyRepository;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.stereotype.Service;

@Service
public class ProvisioningStateRdsDataService extends AbstractRdsDataService implements ProvisioningStateDataService {

    private final ProvisioningStateRepository provisioningStateRepository;
    private final ProvisioningStateReadOnlyRepository provisioningStateReadOnlyRepository;
    private final ProvisioningStateCustomRepository provisioningStateCustomRepository;
    private final ProvisioningStateCustomReadOnlyOnlyRepository provisioningStateCustomReadOnlyRepository;
    private final ContextPassingExecutor executor;
    /**
     * Number of internal ids fetched per page while resetting resourceIdInTarget; falls back to
     * 500 when the property is not set.
     */
    @Value("${usergroup.report.reset.resourceIdInTarget.page.size:500}")
    private int resetResourceIdInTargetPageSize;
    private static final Logger log = LoggerFactory.getLogger(ProvisioningStateRdsDataService.class);

    /**
     * Spring injects the executor bean qualified as dbOperationsExecutor; every supplyAsync,
     * runAsync and async compose stage in this class runs on it.
     */
    public ProvisioningStateRdsDataService(
            ProvisioningStateRepository provisioningStateRepository,
            ProvisioningStateCustomRepository provisioningStateCustomRepository,
            ProvisioningStateCustomReadOnlyOnlyRepository provisioningStateCustomReadOnlyRepository,
            ProvisioningStateReadOnlyRepository provisioningStateReadOnlyRepository,
            @Qualifier("dbOperationsExecutor") ContextPassingExecutor executor) {
        this.provisioningStateRepository = provisioningStateRepository;
        this.provisioningStateCustomRepository = provisioningStateCustomRepository;
        this.provisioningStateCustomReadOnlyRepository = provisioningStateCustomReadOnlyRepository;
        this.provisioningStateReadOnlyRepository = provisioningStateReadOnlyRepository;
        this.executor = executor;
    }

    @Override
    public CompletableFuture<Void> updateAllAfterEvaluation(@Nonnull List<ProvisioningState> updatedProvisioningStateList) {
        // Validation runs before the future is created, so a state without an internalId throws
        // IllegalArgumentException at the call and nothing is written.
        validateUpdatedProvisioningStates(updatedProvisioningStateList);
        return CompletableFuture.runAsync(() -> {
            // The whole list goes to updateAllDesiredHash in one call; each element must be a
            // ProvisioningStateDb or the cast fails inside the async stage and is passed to
            // convertAndThrow.
            provisioningStateCustomRepository.updateAllDesiredHash(
                    updatedProvisioningStateList.stream()
                            .map(ProvisioningStateDb.class::cast)
                            .collect(Collectors.toList()));
        }, executor).exceptionally(throwable -> convertAndThrow(throwable));
    }

    @Override
    public CompletableFuture<List<ProvisioningState>> saveAll(@Nonnull List<ProvisioningState> createdProvisioningStateList) {
        // Every state must be new, with a null internalId; the check throws on the caller's thread
        // before any save.
        validateCreatedProvisioningStates(createdProvisioningStateList);
        // Each state is stamped with the current time as its desired hash update time before
        // saveAll, and the entities returned by the repository are cast back. This future has no
        // exceptionally stage, so a repository failure reaches the caller as the future's
        // exceptional completion without passing through convertAndThrow.
        return CompletableFuture.supplyAsync(() ->
                        provisioningStateRepository.saveAll(updateDesiredHashUpdatedTime(createdProvisioningStateList)).stream()
                                .map(ProvisioningState.class::cast)
                                .collect(Collectors.toList())
                , executor);
    }

    @Override
    public CompletableFuture<Void> updateAllAfterPublish(@Nonnull List<ProvisioningState> provisioningStateList,
                                                         Set<Long> deleteErrorsWithIds,
                                                         LocalDateTime publisherProcessedTime) {
        validateUpdatedProvisioningStates(provisioningStateList);
        // The updated states, the error ids to delete and the processed time are passed to the
        // custom repository in a single call, so how they are applied together is decided there.
        return CompletableFuture.runAsync(() -> provisioningStateCustomRepository.updateAllForPublishing(
                provisioningStateList.stream()
                        .map(ProvisioningStateDb.class::cast)
                        .collect(Collectors.toList()),
                deleteErrorsWithIds, publisherProcessedTime), executor)
                .exceptionally(throwable -> convertAndThrow(throwable));
    }

    /**
     * Returns a slice of provisioning states whose desired hash was updated before toDesiredHashUpdatedTime,
     * restricted to those after fromDesiredHashUpdatedTime and lastProcessedProvisioningStateId when a start time is given.
     */
    @Override
    public CompletableFuture<Slice<ProvisioningState>> getAll(@Nonnull String tenantId, @Nonnull Integer configId,
                                                              @Nullable LocalDateTime fromDesiredHashUpdatedTime,
                                                              @Nonnull LocalDateTime toDesiredHashUpdatedTime,
                                                              @Nonnull Long lastProcessedProvisioningStateId,
                                                              int limit) {
        // A null start time means no lower bound: only the upper time bound applies, and
        // lastProcessedProvisioningStateId is not passed to the query.
        if (fromDesiredHashUpdatedTime == null) {
            return CompletableFuture.supplyAsync(() ->
            provisioningStateReadOnlyRepository.findAllBeforeDesiredHashUpdateTime(tenantId, configId, toDesiredHashUpdatedTime,
                    PageRequest.of(0, limit))
                    .map(ProvisioningState.class::cast), executor).exceptionally(this::convertAndThrow);
        } else {
            // Both branches always request page 0 of size limit; the caller moves forward by
            // passing a later start time and the last processed id rather than a page number.
            // Slice.map keeps the slice's hasNext flag while casting each element.
            return CompletableFuture.supplyAsync(() ->
            provisioningStateReadOnlyRepository
                    .findAll(tenantId, configId, fromDesiredHashUpdatedTime, toDesiredHashUpdatedTime, lastProcessedProvisioningStateId, PageRequest.of(0, limit))
                    .map(ProvisioningState.class::cast), executor)
                    .exceptionally(this::convertAndThrow);
        }

    }

    @Override
    public CompletableFuture<Void> deleteAllByResourceInternalIdIn(@Nonnull String tenantId, @Nonnull Integer configId,
                                                                   @Nonnull ProvisioningResourceType provisioningResourceType,
                                                                   @Nonnull List<Long> resourceInternalIds) {
        // The custom repository takes resourceInternalIds before configId, so the argument order
        // here differs from this method's parameters.
        return CompletableFuture.runAsync(() ->
                provisioningStateCustomRepository.deleteAllByTenantIdAndResourceInternalIdInAndConfigIdAndResourceType(
                tenantId, resourceInternalIds, configId, provisioningResourceType), executor)
                .exceptionally(throwable -> convertAndThrow(throwable));
    }

    @Override
    public CompletableFuture<List<ProvisioningState>> findAllByResourceInternalIdIn(@Nonnull String tenantId,
                                                                                    @Nonnull Integer configId,
                                                                                    @Nonnull ProvisioningResourceType provisioningResourceType,
                                                                                    @Nonnull List<Long> resourceInternalIds) {
        // Reads through the read-only repository; findAllByResourceInternalIdInFromWriter issues
        // the same query through provisioningStateRepository instead.
        return CompletableFuture.supplyAsync(() ->
                        provisioningStateReadOnlyRepository.findAllByTenantIdAndResourceInternalIdInAndConfigIdAndResourceType(tenantId, resourceInternalIds, configId, provisioningResourceType).stream()
                                .map(ProvisioningState.class::cast)
                                .collect(Collectors.toList())
                , executor).exceptionally(throwable -> convertAndThrow(throwable));
    }

    @Override
    public CompletableFuture<List<ProvisioningState>> findAllByResourceInternalIdInFromWriter(@Nonnull String tenantId,
                                                                                               @Nonnull Integer configId,
                                                                                               @Nonnull ProvisioningResourceType provisioningResourceType,
                                                                                               @Nonnull List<Long> resourceInternalIds) {
        // Same query and casts as findAllByResourceInternalIdIn, but sent to
        // provisioningStateRepository rather than the read-only repository.
        return CompletableFuture.supplyAsync(() ->
                        provisioningStateRepository.findAllByTenantIdAndResourceInternalIdInAndConfigIdAndResourceType(tenantId, resourceInternalIds, configId, provisioningResourceType).stream()
                                .map(ProvisioningState.class::cast)
                                .collect(Collectors.toList())
                , executor).exceptionally(throwable -> convertAndThrow(throwable));
    }

    @Override
    public CompletableFuture<List<ProvisioningStateDetails>> findAllByResourceType(
            @Nonnull String tenantId,
            @Nonnull Integer configId,
            @Nonnull ProvisioningResourceType provisioningResourceType,
            @Nonnull Optional<UUID> resourceId,
            @Nonnull Optional<UUID> userResourceId,
            @Nonnull Optional<UUID> groupResourceId,
            @Nonnull Pagination pagination) {
        // The optional resource, user and group ids and the pagination are passed unchanged to the
        // custom read-only repository, which decides how empty Optionals filter; the returned
        // entities are cast to ProvisioningStateDetails.
        return CompletableFuture.supplyAsync(() -> {
            final List<ProvisioningStateDb> provisioningStates = provisioningStateCustomReadOnlyRepository
                    .findByTenantIdAndConfigIdAndResourceType(
                            tenantId, configId, provisioningResourceType, resourceId, userResourceId, groupResourceId, pagination);
            return provisioningStates.stream()
                    .map(ProvisioningStateDetails.class::cast)
                    .collect(Collectors.toList());
        }, executor).exceptionally(throwable -> convertAndThrow(throwable));
    }

    @Override
    public CompletableFuture<Void> deleteAllByIdInBatch(@Nonnull Iterable<Long> internalIds) {
        // The ids are passed through untouched; the delete runs on the executor, and a failure is
        // handed to convertAndThrow.
        return CompletableFuture.runAsync(() -> provisioningStateCustomRepository
                .deleteAllByIdInBatch(internalIds), executor).exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<UGMembershipProvisioningHolder>> findUserAndGroupResourceTargetIdsForGivenMembershipProvisioningStates(
            @Nonnull String tenantId,
            @Nonnull Set<Long> internalIds) {
        // The resource type argument is fixed to MEMBERSHIP; the result comes straight from
        // provisioningStateRepository without any conversion.
        return CompletableFuture.supplyAsync(() -> provisioningStateRepository
                .findAllRelatedUserGroupResourceTargetIds(tenantId, ProvisioningResourceType.MEMBERSHIP, internalIds), executor)
                .exceptionally(throwable -> convertAndThrow(throwable));
    }

    @Override
    public CompletableFuture<Void> updateForPublishFailures(List<ProvisioningStateLastError> provisioningStateErrorsToSave,
                                                            LocalDateTime publisherProcessedTime) {
        // Each error must be a ProvisioningStateLastErrorDb instance; any other implementation
        // fails the cast inside the async stage, and the failure is passed to convertAndThrow.
        return CompletableFuture.runAsync(() -> provisioningStateCustomRepository
                .updateForPublishFailures(provisioningStateErrorsToSave.stream()
                                                  .map(ProvisioningStateLastErrorDb.class::cast)
                                                  .collect(Collectors.toList()), publisherProcessedTime), executor)
                .exceptionally(throwable -> convertAndThrow(throwable));
    }

    @Override
    public CompletableFuture<List<ProvisioningState>> findAllByInternalIds(String tenantId, Set<Long> internalIds) {
        // The cast runs in a non-async thenApply, so it runs on the executor thread that finished
        // the query, or on the caller's thread if the query had already completed; a cast failure
        // still reaches the exceptionally stage that follows.
        return CompletableFuture.supplyAsync(() -> provisioningStateReadOnlyRepository
                .findAllByTenantIdAndInternalIdIn(tenantId, internalIds), executor)
                .thenApply(provisioningStates ->
                                   provisioningStates.stream()
                                           .map(ProvisioningState.class::cast)
                                           .collect(Collectors.toList()))
                .exceptionally(throwable -> convertAndThrow(throwable));
    }

    @Override
    public CompletableFuture<Page<ProvisioningState>> getProvisioningStatePageByTenantId(String tenantId, Pageable page) {
        // Page.map keeps the total count and pageable of the page while casting its content.
        return CompletableFuture.supplyAsync(() -> provisioningStateReadOnlyRepository
                .getProvisioningStatesPageByTenantId(tenantId, page)
                .map(ProvisioningState.class::cast), executor)
                .exceptionally(throwable -> convertAndThrow(throwable));
    }

    public CompletableFuture<Map<ProvisioningResourceType, Set<String>>> failedDeletedProvisioningStateByResourceType(
            String tenantId,
            Integer configId) {
        // Groups the failed-delete rows by resource type and collects each type's
        // resourceIdInTarget values into a set, so a target id repeated within one type appears
        // once. A row with a null resource type makes groupingBy throw, and with no exceptionally
        // stage here, that failure and any query failure complete the future exceptionally without
        // convertAndThrow.
        return CompletableFuture.supplyAsync(() -> provisioningStateCustomReadOnlyRepository
                .findFailedToDeletedUserAndGroupRecords(tenantId, configId), executor)
                .thenApply(provisioningStateDbs -> provisioningStateDbs.stream()
                        .collect(Collectors.groupingBy(ProvisioningStateDb::getResourceType,
                                                       Collectors.mapping(ProvisioningStateDb::getResourceIdInTarget,
                                                                          Collectors.toSet()))));
    }

    public CompletableFuture<Set<Long>> updateResourceIdInTargetBy(String tenantId,
                                                                     Integer configId,
                                                                     ProvisioningResourceType provisioningResourceType,
                                                                     Map<Long, String> resourceInternalIdToResourceIdInTargetMap) {
        // The map pairs resource internal ids with their new resourceIdInTarget values; the
        // returned set of ids comes unchanged from the custom repository's update.
        return CompletableFuture.supplyAsync(() -> provisioningStateCustomRepository
                .updateResourceIdInTargetBy(tenantId, configId, provisioningResourceType,
                                                         resourceInternalIdToResourceIdInTargetMap), executor)
                .exceptionally(throwable -> convertAndThrow(throwable));
    }

    @Override
    public CompletableFuture<List<UGMembershipProvisioningHolder>> findMembershipsByUserResourceIdList(final String tenantId,
                                                                                                       final Integer provisioningConfigId,
                                                                                                       final Set<Long> userInternalIds) {
        // Like findUserAndGroupResourceTargetIdsForGivenMembershipProvisioningStates, this fixes
        // the resource type to MEMBERSHIP and queries provisioningStateRepository, here filtered
        // by config and user internal ids.
        return CompletableFuture.supplyAsync(() -> provisioningStateRepository
                        .findMembershipsByUserResourceIdList(tenantId,
                                                             provisioningConfigId,
                                                             ProvisioningResourceType.MEMBERSHIP,
                                                             userInternalIds),
                executor)
                .exceptionally(throwable -> convertAndThrow(throwable));
    }

    @Override
    public CompletableFuture<Page<Long>> findResourceInternalIdForResourcesWithoutResourceIdInTarget(final String tenantId,
                                                                                             final Integer configId,
                                                                                             final ProvisioningResourceType provisioningResourceType,
                                                                                             final Pageable page) {
        // The caller's Pageable is passed through unchanged, so the caller chooses the page size
        // and advances by page number.
        return CompletableFuture.supplyAsync(() -> provisioningStateReadOnlyRepository
                        .findByTenantIdAndConfigIdAndResourceTypeAndResourceIdInTargetEmptyOrderByInternalIdAsc(tenantId,
                                                                                                         configId,
                                                                                                         provisioningResourceType,
                                                                                                         page),
                executor)
                .exceptionally(throwable -> convertAndThrow(throwable));
    }

    @Override
    public CompletableFuture<Page<UGMembershipProvisioningHolder>> findMembershipsForNewUsersAndExistingGroups(
            final String tenantId,
            final Integer configId,
            final Pageable page) {
        // The resource type is fixed to MEMBERSHIP; paging comes entirely from the caller's
        // Pageable.
        return CompletableFuture.supplyAsync(() -> provisioningStateReadOnlyRepository
                        .getNewMembershipsPageByTenantIdAndConfigId(tenantId, configId, ProvisioningResourceType.MEMBERSHIP, page),
                    executor).exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<ProvisioningStateCountByResourceType>> countProvisioningStateByResourceType(
            final String tenantId,
            final Integer configId) {
        return CompletableFuture.supplyAsync(() -> provisioningStateReadOnlyRepository
                        .countProvisioningStateDbByResourceType(tenantId, configId),
                executor).exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Void> resetResourceIdInTargetPaginated(String tenantId,
                                                             Integer configId) {
        // Starts the walk at page 0 with the configured page size; the private overload fetches
        // and resets one page, then calls itself for the next page.
        Pageable pageable = PageRequest.of(0, resetResourceIdInTargetPageSize);
        return resetResourceIdInTargetPaginated(tenantId, configId, pageable);
    }

    private CompletableFuture<Void> resetResourceIdInTargetPaginated(String tenantId,
                                                                   Integer configId,
                                                                   Pageable pageable) {
        // Pages are handled strictly one after another: the next page's ids are fetched only after
        // the current page's reset has finished. For example, 1,200 states with page size 500 give
        // pages 0, 1 and 2 with 500, 500 and 200 ids; page 2 has no next page, so the chain
        // completes with null.
        return findInternalIdsForTenantAndConfigId(tenantId, configId, pageable)
                .thenComposeAsync(provStateIdsPage -> {
                    // An empty page, as for a tenant and config with no states, ends the chain
                    // without calling the reset.
                    if (!provStateIdsPage.hasContent()) {
                        return CompletableFutures.COMPLETED_VOID_FUTURE;
                    }
                    return resetResourceIdInTarget(tenantId, provStateIdsPage.getContent())
                            .thenComposeAsync(count -> {
                                if (provStateIdsPage.hasNext()) {
                                    log.debug("Resetting resourceIdInTarget for next page of provisioning states, tenant:{} configId:{}",
                                              tenantId, configId);
                                    // The recursive future is returned from inside
                                    // thenComposeAsync, so the outer future completes only after
                                    // the last page has been reset.
                                    return resetResourceIdInTargetPaginated(tenantId, configId, provStateIdsPage.nextPageable());
                                }
                                return CompletableFuture.completedFuture(null);
                            }, executor);
                }, executor);
    }

    private CompletableFuture<Integer> resetResourceIdInTarget(final String tenantId,
                                                               final List<Long> provStateIds) {
        // Runs the reset in provisioningStateRepository for exactly this page's ids within the
        // tenant; the resulting Integer is what the compose step receives as count.
        return CompletableFuture.supplyAsync(() -> provisioningStateRepository
                .resetResourceIdInTarget(tenantId, provStateIds), executor)
                .exceptionally(this::convertAndThrow);
    }

    private CompletableFuture<Page<Long>> findInternalIdsForTenantAndConfigId(final String tenantId,
                                                                             final Integer configId,
                                                                             final Pageable page) {
        // The ids come from provisioningStateRepository, the same repository that performs the
        // reset.
        return CompletableFuture.supplyAsync(() -> provisioningStateRepository
                .getInternalIdsByTenantIdAndConfigId(tenantId, configId, page), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Precondition for the update paths: every state must carry an internalId. The first state
     * without one throws IllegalArgumentException and ends the check; an empty list passes.
     */
    private void validateUpdatedProvisioningStates(@Nonnull List<ProvisioningState> provisioningStateList) {
        provisioningStateList.forEach(provisioningState -> {
                                          if (provisioningState.getInternalId() == null) {
                                              throw new IllegalArgumentException("ProvisioningState being updated has internalId missed. " +
                                                                                         "resourceId=" + provisioningState.getInternalId() +
                                                                                         " resourceType = " +
                                                                                         provisioningState.getResourceType());
                                          }
                                      }
        );
    }

    /**
     * Mirror of the update check for the create path: any state that already has an internalId is
     * rejected, so saveAll is handed only states without an id. An empty list passes.
     */
    private void validateCreatedProvisioningStates(@Nonnull List<ProvisioningState> provisioningStateList) {
        provisioningStateList.forEach(provisioningState -> {
                                          if (provisioningState.getInternalId() != null) {
                                              throw new IllegalArgumentException("ProvisioningState being created must not have internalId. " +
                                                                                         "resourceId=" + provisioningState.getInternalId() +
                                                                                         " resourceType = " +
                                                                                         provisioningState.getResourceType());
                                          }
                                      }
                                      
        );
    }

    /**
     * Calls RepositoryUtil.getCurrentDateTime once per element and applies it through
     * withDesiredHashUpdateTime, then casts the returned object to ProvisioningStateDb; a returned
     * object of any other type fails the cast inside the save stage.
     */
    private List<ProvisioningStateDb> updateDesiredHashUpdatedTime(@Nonnull List<ProvisioningState> provisioningStateList) {
        return provisioningStateList.stream()
                .map(e -> (ProvisioningStateDb) e.withDesiredHashUpdateTime(RepositoryUtil.getCurrentDateTime())).collect(Collectors.toList());
    }

}
