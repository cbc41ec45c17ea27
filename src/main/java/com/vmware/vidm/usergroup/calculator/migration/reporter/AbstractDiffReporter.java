package com.vmware.vidm.usergroup.calculator.migration.reporter;

import com.unboundid.scim2.common.BaseScimResource;
import com.vmware.vidm.usergroup.datastore.provisioning.ProvisioningStateDataService;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for diff reporters that write downstream resource IDs into provisioning state and narrow
 * entity maps to those that already have a provisioning state entry.
 */
public abstract class AbstractDiffReporter implements DiffReporter {
    private static final Logger log = LoggerFactory.getLogger(AbstractDiffReporter.class);

    private final ProvisioningStateDataService provisioningStateDataService;

    protected AbstractDiffReporter(final ProvisioningStateDataService provisioningStateDataService) {
        this.provisioningStateDataService = provisioningStateDataService;
    }

    /**
     * For all resources that are present in the importing downstream system, update the corresponding provisioning state
     * resourceIdInTarget
     *
     * @param tenantId                      tenant ID
     * @param provisioningConfigId          provisioning configuration ID
     * @param provisioningResourceType      the resource type of interest
     * @param resourceMapFromTarget         resources found in downstream system, keyed by their lookup attribute values
     * @param resourceMapFromScim           resources found in SCIM endpoint, keyed by their lookup attribute value
     * @param ugsResourceInternalIdExtractor given the lookup attribute value of a resource, return its corresponding
     *                                       internal ID in ugs
     * @param <U>                            type of SCIM resource
     * @param <V>                            type of the internal representation of the SCIM endpoint resources
     * @return a @CompletableFuture with a collection of internal resource IDs whose resourceIdInTarget failed being
     * updated in ugs
     */
    protected <U extends BaseScimResource, V> CompletableFuture<Set<Long>> updateProvisioningStateForResourcesPresentInTarget(
            final String tenantId,
            final Integer provisioningConfigId,
            final ProvisioningResourceType provisioningResourceType,
            final Map<String, U> resourceMapFromTarget,
            final Map<String, V> resourceMapFromScim,
            final ToLongFunction<String> ugsResourceInternalIdExtractor) {
        // find all resources in downstream that can be matched to a resource in ugs
        final Map<Long, String> resourceInternalIdToResourceIdInTargetMap = resourceMapFromTarget.entrySet().stream()
                .filter(resourceInTargetEntry -> resourceMapFromScim.containsKey(resourceInTargetEntry.getKey()))
                .collect(Collectors.toMap(
                        resourceInTargetEntry -> ugsResourceInternalIdExtractor
                                .applyAsLong(resourceInTargetEntry.getKey()),
                        resourceInTargetEntry -> resourceInTargetEntry.getValue().getId()));

        // The map sent here holds only target resources whose lookup key is also in
        // resourceMapFromScim. Building it throws IllegalStateException if two lookup keys yield
        // the same internal ID, and NullPointerException if a matched target resource has a null
        // ID.
        return provisioningStateDataService.updateResourceIdInTargetBy(
                tenantId,
                provisioningConfigId,
                provisioningResourceType,
                resourceInternalIdToResourceIdInTargetMap
        ).thenApply(failedInternalIds -> {
            // Failures are only logged, never thrown: the future still completes normally and the
            // caller gets the failed IDs to act on.
            if (!failedInternalIds.isEmpty()) {
                log.warn("Failed internal IDs : {}", failedInternalIds);
            }
            return failedInternalIds;
        });
    }

    /**
     * Remove entities which do not have a corresponding provisioning state entry, and return the remaining entities
     *
     * @param lookupAttributeMap         mapping of lookup attribute value to entity, e.g. map of username to SCIM user
     * @param internalIdExtractor        given an entity, find internal UGS ID of the corresponding entity
     * @param <U>                        entity type, e.g. SCIM user
     * @return map of entity with corresponding provisioning state entries, keyed by lookup attribute
     */
    protected <U> CompletableFuture<Map<String, U>> filterEntitiesWithProvisioningStateEntries(
            final String tenantId,
            final Integer configId,
            Map<String, U> lookupAttributeMap,
            final ProvisioningResourceType provisioningResourceType,
            Function<U, Long> internalIdExtractor) {
        // One internal ID is taken per entity, in the map's iteration order; an empty map still
        // queries the data service, with an empty ID list.
        final List<Long> resourceInternalIds = lookupAttributeMap.values().stream()
                .map(internalIdExtractor)
                .toList();
        // Only entries whose internal ID comes back among the stored provisioning states are kept.
        // The extractor is applied again per entry, so it must give the same ID for the same
        // entity on every call.
        return provisioningStateDataService.findAllByResourceInternalIdIn(
                        tenantId,
                        configId,
                        provisioningResourceType,
                        resourceInternalIds)
                .thenApply(provisioningStates -> provisioningStates.stream()
                        .map(ProvisioningState::getResourceInternalId)
                        .collect(Collectors.toSet()))
                .thenApply(resourceInternalIdsWithProvisioningStates -> lookupAttributeMap.entrySet().stream()
                        .filter(entry -> resourceInternalIdsWithProvisioningStates.contains(internalIdExtractor
                                .apply(entry.getValue())))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
    }
}
