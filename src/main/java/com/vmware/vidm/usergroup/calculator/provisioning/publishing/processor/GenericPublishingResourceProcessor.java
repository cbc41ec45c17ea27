/*
 * Publishes pending provisioning changes for one resource type to an external adapter,
 * asynchronously. publishChange splits the incoming provisioning states into deletes, creates and
 * updates keyed by resource internal id. It then loads the entities for creates and updates and
 * turns every change into a record info carrying audit data built by the subclass. Adapters run in
 * a fixed order: all deletes first, whose outcomes update the context's failed-delete set, then
 * creates and updates together, with creates receiving that set. Each adapter call is followed by
 * an audit publish whose failure is logged and swallowed, and delete responses come before upsert
 * responses in the combined list.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.usergroup.calculator.provisioning.audit.OutboundProvisioningAuditService;
import com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor.model.PublishingContext;
import com.vmware.vidm.usergroup.datastore.WindowProcessable;
import com.vmware.vidm.usergroup.model.DirectoryEntity;
import com.vmware.vidm.usergroup.model.Processable;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.provisioning.AdapterOperation;
import com.vmware.vidm.usergroup.provisioning.adapters.GenericProvisioningAdapter;
import com.vmware.vidm.usergroup.provisioning.connection.AdapterClient;
import com.vmware.vidm.usergroup.provisioning.model.AdapterResponse;
import com.vmware.vidm.usergroup.provisioning.model.AdapterStatus;
import com.vmware.vidm.usergroup.provisioning.model.OutboundProvisioningAdapterAuditData;
import com.vmware.vidm.usergroup.provisioning.model.OutboundProvisioningResourceData;
import com.vmware.vidm.usergroup.provisioning.model.PublishingRecordInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the entity type being published and U is the data service type taken by the constructor;
 * every async continuation stage runs on the injected executor.
 */
public abstract class GenericPublishingResourceProcessor<T extends Processable, U extends WindowProcessable> implements PublishingResourceProcessor {

    private static final Logger log = LoggerFactory.getLogger(GenericPublishingResourceProcessor.class);
    /**
     * A null target id given to the synthetic no-op delete responses, for deletes that never had a
     * target-side id.
     */
    public static final String NULL_RESOURCE_ID_IN_TARGET = null;
    ContextPassingExecutor executor;
    /**
     * Loads the entities for creates and updates; it is typed as WindowProcessable<T> so lookups
     * return T.
     */
    WindowProcessable<T> resourceDataService;
    private OutboundProvisioningAuditService outboundProvisioningAuditService;
	
	protected GenericPublishingResourceProcessor(U windowProcessableService, OutboundProvisioningAuditService outboundProvisioningAuditService, ContextPassingExecutor executor) {
		this.executor = executor;
		this.resourceDataService = windowProcessableService;
		this.outboundProvisioningAuditService = outboundProvisioningAuditService;
	}
    
    @Override
    public CompletableFuture<List<AdapterResponse>> publishChange(PublishingContext publishingContext, List<ProvisioningState> provisioningStateList) {
        ProvisioningStatesHolder provisioningStatesHolder = new ProvisioningStatesHolder(provisioningStateList);
        return buildPublisherInfo(publishingContext, provisioningStateList, provisioningStatesHolder)
                .thenComposeAsync(publishingRecordInfos -> invokeAdapters(publishingContext, provisioningStatesHolder, publishingRecordInfos), executor)
                .thenApply(adapterResponses -> {
                    // Wrapped in debugLog so the stream that counts errors is only evaluated when
                    // debug logging is on.
                    debugLog(none -> log.debug("Total adapter responses: {}, failed responses: {}",
                            adapterResponses.size(),
                            adapterResponses.stream()
                                    .filter(adapterResponse -> adapterResponse.getStatus() == AdapterStatus.ERROR)
                                    .count()));

                    return adapterResponses;
        });
	}
	
    protected CompletableFuture<List<PublishingRecordInfo<T>>> buildPublisherInfo(PublishingContext publishingContext, List<ProvisioningState> provisioningStateList, ProvisioningStatesHolder provisioningStatesHolder) {
        // An empty input skips every lookup and yields no records, so no adapter call is made.
        if (provisioningStateList.isEmpty()) {
			return CompletableFuture.completedFuture(Collections.emptyList());
		}
        final List<ProvisioningState> provisioningStatesForCreatedOrUpdated = provisioningStatesHolder.getCreatesAndUpdates();
        // Stages run in order: fetch entities, fill in directory ids, pair each entity with its
        // provisioning state, then put the delete records, which need no entity, ahead of the
        // upsert records.
        return findEntitiesByInternalIds(publishingContext, provisioningStatesForCreatedOrUpdated)
                .thenApplyAsync(t -> attachDirectoryId(publishingContext, t), executor)
                .thenApplyAsync(resources -> transformResourcesToRecordInfos(resources, provisioningStatesForCreatedOrUpdated), executor)
                .thenApplyAsync(provisioningRecordInfos -> ListUtils.union(transformDeletesToRecordInfo(provisioningStatesHolder.getDeletes()), provisioningRecordInfos), executor);
    }

    protected CompletableFuture<List<T>> findEntitiesByInternalIds(PublishingContext publishingContext, List<ProvisioningState> provisioningStatesForCreatedOrUpdated) {
        // For a JIT user provision the given states are ignored and only the context's single JIT
        // user is read from the writer; a missing id or a missing user gives an empty list.
        if (publishingContext.isJitUserProvision()) {
            log.debug("Fetching JIT User from DB");
            return publishingContext.getJitUserInternalIdOptional()
                    .map(userInternalId -> resourceDataService.findFromWriterByInternalId(publishingContext.getTenantId(), userInternalId)
                            .thenApply(user -> user.map(Collections::singletonList).orElse(Collections.emptyList())))
                    .orElse(CompletableFuture.completedFuture(Collections.emptyList()));
        }

        // Otherwise one batch lookup runs on the distinct internal ids; a state whose entity is
        // not returned produces no record later.
        return resourceDataService.findEntitiesToProcessByInternalIds(publishingContext.getTenantId(), provisioningStatesForCreatedOrUpdated.stream()
                .map(ProvisioningState::getResourceInternalId)
                .collect(Collectors.toSet()));
    }

    /**
     * Deletes with a null target id are skipped because the target never received them;
     * invokeDeletes later reports them as no-op successes. Delete records carry no entity, only
     * the state and the subclass's delete audit data.
     */
    private List<PublishingRecordInfo<T>> transformDeletesToRecordInfo(Map<Long, ProvisioningState> provisioningStatesHolder) {
        return provisioningStatesHolder.values().stream()
                .filter(prvisioningState -> prvisioningState.getResourceIdInTarget() != null)
                .map(provisioningState -> {
                    PublishingRecordInfo<T> publishingRecordInfo = new PublishingRecordInfo<>();
                    publishingRecordInfo.withOutboundProvisioningResourceData(
                            constructOutboundProvisioningResourceDataForDeletes(provisioningState));
                    return publishingRecordInfo.withProvisioningState(provisioningState);
                })
                .collect(Collectors.toList());
    }

    /**
     * Only the first entity is checked, so the list is taken to be all of one kind, and an empty
     * list is returned as is. Each entity's directory internal id must be a key of the context's
     * directory map, because the Directory found there is dereferenced without a check. Entities
     * are changed in place and the same objects are returned.
     */
    protected List<T> attachDirectoryId(PublishingContext publishingContext, List<T> entities) {
        boolean isDirectoryEntity = entities.stream()
                .findFirst()
                .map(DirectoryEntity.class::isInstance)
                .orElse(false);

        if (isDirectoryEntity) {
            Map<Integer, Directory> directories = publishingContext.getDirectoriesById();
            return entities.stream().map(t -> {
                DirectoryEntity directoryEntity = (DirectoryEntity) t;
                directoryEntity.withDirectoryId(directories.get(directoryEntity.getDirectoryInternalId()).getId());
                return t;
            }).collect(Collectors.toList());
        }

        return entities;
    }

    /**
     * Supplies the adapter used for every create, update and delete of one invokeAdapters call.
     */
    abstract GenericProvisioningAdapter<T> getProvisioningAdapter(ProvisioningConfig provisioningConfig);

    /**
     * Builds the audit data attached to each create or update record and later passed to the audit
     * service.
     */
    protected abstract OutboundProvisioningResourceData constructOutboundProvisioningResourceData(T entity);

    /**
     * Delete records have no loaded entity, so their audit data has to come from the provisioning
     * state alone.
     */
    protected abstract OutboundProvisioningResourceData constructOutboundProvisioningResourceDataForDeletes(ProvisioningState provisioningState);

    /**
     * Deletes must finish before upserts start: updateFailedDeleteSet records which target ids
     * failed to delete, and only after that is the context's failed-delete set read and handed to
     * creates.
     */
    protected CompletableFuture<List<AdapterResponse>> invokeAdapters(PublishingContext publishingContext, ProvisioningStatesHolder provisioningStatesHolder,
                                                                      List<PublishingRecordInfo<T>> publishingRecordInfos) {
        log.debug("Count of publisher records: {} returned by adapter: {}", publishingRecordInfos.size(), getProvisioningResourceType());

        AdapterClient adapterClient = publishingContext.getAdapterClient();
        ProvisioningConfig provisioningConfig = publishingContext.getProvisioningConfig();
        GenericProvisioningAdapter<T> adapter = getProvisioningAdapter(provisioningConfig);

        return invokeDeletes(adapter, adapterClient, provisioningConfig, provisioningStatesHolder, publishingRecordInfos)
                .thenApply(adapterResponses -> updateFailedDeleteSet(adapterResponses, publishingContext))
                .thenComposeAsync(deletesResponses ->
                        invokeUpserts(adapter, adapterClient, provisioningConfig,  provisioningStatesHolder, publishingRecordInfos, publishingContext.getFailedDeletes(getProvisioningResourceType()))
                                .thenApply(upserts -> ListUtils.union(deletesResponses, upserts)), executor);
    }

    private List<AdapterResponse> updateFailedDeleteSet(List<AdapterResponse> adapterResponses,
                                                        PublishingContext publishingContext) {
        ProvisioningResourceType provisioningResourceType = getProvisioningResourceType();
        // Failed-delete tracking applies only to users and groups; responses for other types pass
        // through untouched.
        if (provisioningResourceType != ProvisioningResourceType.USER  &&
                provisioningResourceType != ProvisioningResourceType.GROUP) {
            return adapterResponses;
        }
        // A successful delete clears its target id from the context's set and an errored one adds
        // it. Blank ids are dropped, which excludes the no-op responses, whose state has no target
        // id. Removal runs before addition, so an id that has both a DELETED and an ERROR response
        // stays in the set.
        publishingContext.removeFromFailedDeletes(provisioningResourceType, adapterResponses.stream()
                        .filter(adapterResponse -> adapterResponse.getStatus() == AdapterStatus.DELETED)
                        .map(successfulDelete -> successfulDelete.getProvisioningState().getResourceIdInTarget())
                        .filter(StringUtils::isNotBlank)
                        .collect(Collectors.toSet()));

        publishingContext.addFailedDeletes(provisioningResourceType, adapterResponses.stream()
                .filter(adapterResponse -> adapterResponse.getStatus() == AdapterStatus.ERROR)
                .map(failedDelete -> failedDelete.getProvisioningState().getResourceIdInTarget())
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet()));
        return adapterResponses;
    }

    /**
     * Creates and updates start together and run concurrently, and their response lists are
     * flattened into one list.
     */
    private CompletableFuture<List<AdapterResponse>> invokeUpserts(GenericProvisioningAdapter<T> adapter, AdapterClient adapterClient, ProvisioningConfig provisioningConfig,
                                                                   ProvisioningStatesHolder provisioningStatesHolder, List<PublishingRecordInfo<T>> publishingRecordInfos,
                                                                   Set<String> failedDeletesByResourceType) {
        List<CompletableFuture<List<AdapterResponse>>> futures = new ArrayList<>();
        futures.add(invokeCreates(adapter, adapterClient, provisioningConfig, provisioningStatesHolder, publishingRecordInfos, failedDeletesByResourceType));
        futures.add(invokeUpdates(adapter, adapterClient, provisioningConfig, provisioningStatesHolder, publishingRecordInfos));

        return CompletableFutures.allOf(futures)
                .thenApplyAsync(listOfAdapterResponses -> listOfAdapterResponses.stream()
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList()), executor);
    }

    private CompletableFuture<List<AdapterResponse>> invokeCreates(GenericProvisioningAdapter<T> adapter, AdapterClient adapterClient, ProvisioningConfig provisioningConfig,
                                                                   ProvisioningStatesHolder provisioningStatesHolder, List<PublishingRecordInfo<T>> publishingRecordInfos,
                                                                   Set<String> failedDeletesByResourceType) {
        // Each create passes the failed-delete target ids to the adapter, and its response is then
        // audited on the executor; the audit stage yields the response that goes into the result
        // list.
        List<CompletableFuture<AdapterResponse>> future = filterRecords(publishingRecordInfos, provisioningStatesHolder.getCreates()).stream()
                .map(record -> adapter.create(adapterClient, provisioningConfig, record, failedDeletesByResourceType)
                        .thenComposeAsync(adapterResponse -> auditOutboundProvisioningEvent(provisioningConfig, adapterResponse, record.getOutboundProvisioningResourceData())
                        , executor))
                .collect(Collectors.toList());

        // With nothing selected, a completed mutable empty list is returned and no futures are
        // combined.
        return future.isEmpty() ? CompletableFuture.completedFuture(new ArrayList<>()) : CompletableFutures.allOf(future);
    }

    private CompletableFuture<List<AdapterResponse>> invokeUpdates(GenericProvisioningAdapter<T> adapter, AdapterClient adapterClient, ProvisioningConfig provisioningConfig,
                                                                   ProvisioningStatesHolder provisioningStatesHolder, List<PublishingRecordInfo<T>> publishingRecordInfos) {
        // Same flow as creates, but without the failed-delete set.
        List<CompletableFuture<AdapterResponse>> future = filterRecords(publishingRecordInfos, provisioningStatesHolder.getUpdates()).stream()
                .map(info -> adapter.update(adapterClient, provisioningConfig, info)
                        .thenComposeAsync(adapterResponse -> auditOutboundProvisioningEvent(provisioningConfig, adapterResponse, info.getOutboundProvisioningResourceData()), executor))
                .collect(Collectors.toList());

        return future.isEmpty() ? CompletableFuture.completedFuture(new ArrayList<>()) : CompletableFutures.allOf(future);
    }

    protected CompletableFuture<List<AdapterResponse>> invokeDeletes(GenericProvisioningAdapter<T> adapter, AdapterClient adapterClient, ProvisioningConfig provisioningConfig,
                                                                     ProvisioningStatesHolder provisioningStatesHolder, List<PublishingRecordInfo<T>> publishingRecordInfos) {
        // publishingRecordInfos holds delete records only for deletes that have a target id, so
        // this selects the deletes the adapter must actually perform.
        final List<PublishingRecordInfo<T>> deletesToAdapter = filterRecords(publishingRecordInfos, provisioningStatesHolder.getDeletes());

        List<CompletableFuture<AdapterResponse>> futures = deletesToAdapter.stream()
                .map(info -> adapter.delete(adapterClient, provisioningConfig, info)
                        .thenComposeAsync(adapterResponse -> auditOutboundProvisioningEvent(provisioningConfig, adapterResponse, info.getOutboundProvisioningResourceData()), executor))
                .collect(Collectors.toList());

        // There is no empty-list shortcut here; the adapter responses are joined with synthetic
        // DELETED responses for the remaining deletes.
        return CompletableFutures.allOf(futures)
                .thenApplyAsync(adapterResponses -> ListUtils.union(adapterResponses, createNoOpDeleteAdapterResponses(provisioningStatesHolder.getDeletes(), deletesToAdapter)), executor);
    }

    /**
     * Every delete state with no record sent to the adapter gets a success response with status
     * DELETED, a null target id and NO_OP audit data. For example, deletes keyed 1, 2 and 3 with
     * records sent for 1 and 3 yield one no-op response, for 2. These responses are not audited.
     */
    private List<AdapterResponse> createNoOpDeleteAdapterResponses(Map<Long, ProvisioningState> deletesToProcessMapOnResourceInternalId,
                                                                   List<PublishingRecordInfo<T>> deletesSentToAdapter) {
        final Map<Long, PublishingRecordInfo<T>> deletesSentToAdapterMap =
                deletesSentToAdapter.stream().collect(Collectors.toMap(record -> record.getProvisioningState().getResourceInternalId(), Function.identity()));
        final Set<Long> noOpDeleteResourceInternalIdSet = new HashSet<>(deletesToProcessMapOnResourceInternalId.keySet());
        noOpDeleteResourceInternalIdSet.removeAll(deletesSentToAdapterMap.keySet());
        final List<AdapterResponse> adapterResponseList = new ArrayList<>();

        noOpDeleteResourceInternalIdSet.stream().forEach(resourceInternalId -> {
            ProvisioningState provisioningStateToProcess = deletesToProcessMapOnResourceInternalId.get(resourceInternalId);
            log.info("creating No-Op adapter response for delete provisioning state with ID {}, resourceInternalId {}, resourceType {} and provisioning config {}",
                    provisioningStateToProcess.getInternalId(), resourceInternalId, provisioningStateToProcess.getResourceType(), provisioningStateToProcess.getConfigId());
            adapterResponseList.add(AdapterResponse.successResponse(provisioningStateToProcess, AdapterStatus.DELETED,
                    NULL_RESOURCE_ID_IN_TARGET, new OutboundProvisioningAdapterAuditData().withAdapterOperation(AdapterOperation.NO_OP)));
        });

        return adapterResponseList;
    }

    /**
     * Returns the records whose state's internal id is a key of the given category map, in the
     * order of publishingRecordInfos. Building the lookup map throws IllegalStateException if two
     * records share an internal id.
     */
    private List<PublishingRecordInfo<T>> filterRecords(List<PublishingRecordInfo<T>> publishingRecordInfos, Map<Long, ProvisioningState> provisioningStateById) {
        final Map<Long, PublishingRecordInfo<T>> publishingRecordInfoMap =
                publishingRecordInfos.stream().collect(Collectors.toMap(record -> record.getProvisioningState().getResourceInternalId(), Function.identity()));
        return publishingRecordInfos.stream()
                .map(record -> record.getProvisioningState().getResourceInternalId())
                .filter(provisioningStateById::containsKey)
                .map(publishingRecordInfoMap::get)
                .collect(Collectors.toList());
    }

    /**
     * Pairs each loaded entity with the state of the same internal id and builds its audit data.
     * Entities with no matching state are logged and then dropped by the null filter. States whose
     * entity was not loaded get no record, so they get no adapter call and no response.
     */
    protected List<PublishingRecordInfo<T>> transformResourcesToRecordInfos(List<T> resources, List<ProvisioningState> provisioningStates) {
        Map<Long, ProvisioningState> provisioningStateMap = provisioningStates.stream()
                .collect(Collectors.toMap(ProvisioningState::getResourceInternalId, Function.identity()));

        return resources.stream().map(resource -> {
            if (provisioningStateMap.containsKey(resource.getResourceInternalId())) {
                PublishingRecordInfo<T> publishingRecordInfo = new PublishingRecordInfo<>();
                publishingRecordInfo.withOutboundProvisioningResourceData(constructOutboundProvisioningResourceData(resource));

                return publishingRecordInfo.withResource(resource).withProvisioningState(provisioningStateMap.get(resource.getResourceInternalId()));
            }

            log.warn("Could not find resource with id: {} of type: {} in provisioning states", resource.getResourceInternalId(), getProvisioningResourceType());
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Defers building debug arguments, such as stream counts, until debug logging is known to be
     * on; the consumer is always given null.
     */
    protected static void debugLog(Consumer<Void> consumer) {
        if (log.isDebugEnabled()) {
            consumer.accept(null);
        }
    }

    /**
     * Splits one batch of states into three maps keyed by resource internal id; a later state with
     * the same id in the same category replaces the earlier one. The maps are HashMaps, so
     * iteration order does not follow the input.
     */
    protected static class ProvisioningStatesHolder {
        private List<ProvisioningState> provisioningStates;
        private Map<Long, ProvisioningState> creates = new HashMap<>();
        private Map<Long, ProvisioningState> updates = new HashMap<>();
        private Map<Long, ProvisioningState> deletes = new HashMap<>();

        public ProvisioningStatesHolder(List<ProvisioningState> provisioningStates) {
            this.provisioningStates = provisioningStates;
            groupByType();
        }

        public Map<Long, ProvisioningState> getCreates() {
            return creates;
        }

        public Map<Long, ProvisioningState> getUpdates() {
            return updates;
        }

        private void groupByType() {
            provisioningStates.forEach(provisioningState -> {
                // A blank desired hash means delete. Otherwise, a blank current hash together with
                // a blank target id means create, and anything else is an update. For instance,
                // desired h1, current blank and target x is an update because the target already
                // has the object.
                if (StringUtils.isBlank(provisioningState.getDesiredHash())) {
                    deletes.put(provisioningState.getResourceInternalId(), provisioningState);
                } else if (StringUtils.isBlank(provisioningState.getCurrentHash()) && StringUtils.isBlank(provisioningState.getResourceIdInTarget())) {
                    creates.put(provisioningState.getResourceInternalId(), provisioningState);
                } else {
                    updates.put(provisioningState.getResourceInternalId(), provisioningState);
                }
            });

            debugLog(none -> log.debug("Count of creates: {}, updates: {} and deletes: {}", creates.size(), updates.size(), deletes.size()));
        }

        public List<ProvisioningState> getCreatesAndUpdates() {
            // Builds a new list on each call, with creates before updates.
            List<ProvisioningState> modifications = new ArrayList<>(creates.values());
            modifications.addAll(updates.values());

            return modifications;
        }

        public Map<Long, ProvisioningState> getDeletes() {
            return deletes;
        }
    }

    private CompletableFuture<AdapterResponse> auditOutboundProvisioningEvent(ProvisioningConfig provisioningConfig,
                                                                              AdapterResponse adapterResponse,
                                                                              OutboundProvisioningResourceData outboundProvisioningResourceData) {
        // An audit failure must not fail the publish: it is logged, and the adapter response is
        // returned in place of the audit result.
        return outboundProvisioningAuditService.publishAudit(provisioningConfig, adapterResponse, outboundProvisioningResourceData)
                .exceptionally(throwable -> {
                    log.error("Exception in outbound audits service for internal ID {}",
                            adapterResponse.getProvisioningState().getResourceInternalId(), ExceptionUtils.cleanse(throwable));
                    return adapterResponse;
                });
    }
}
