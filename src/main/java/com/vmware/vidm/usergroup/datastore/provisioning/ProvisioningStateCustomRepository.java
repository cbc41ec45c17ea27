package com.vmware.vidm.usergroup.datastore.provisioning;

import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.usergroup.datastore.entity.provisioning.ProvisioningStateDb;
import com.vmware.vidm.usergroup.datastore.entity.provisioning.ProvisioningStateLastErrorDb;
import com.vmware.vidm.usergroup.datastore.utils.RepositoryUtil;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

import jakarta.transaction.Transactional;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Repository;

/**
 * Multi-row writes of provisioning states that must happen in one transaction: either every row
 * of a call is written, or none is.
 */
@Transactional
@Repository
@TraceSubsegment
public class ProvisioningStateCustomRepository {

    private final ProvisioningStateRepository provisioningStateRepository;
    private final ProvisioningStateLastErrorRepository provisioningStateLastErrorRepository;

    public ProvisioningStateCustomRepository(ProvisioningStateRepository provisioningStateRepository,
            ProvisioningStateLastErrorRepository provisioningStateLastErrorRepository) {
        this.provisioningStateRepository = provisioningStateRepository;
        this.provisioningStateLastErrorRepository = provisioningStateLastErrorRepository;
    }

    /**
     * Writes the desired hash and display name computed by an evaluation, stamping every state
     * with the same current UTC time as its desired hash update time.
     */
    public void updateAllDesiredHash(List<ProvisioningStateDb> provisioningStates) {
        final LocalDateTime now = RepositoryUtil.getCurrentDateTime();
        for (ProvisioningStateDb provisioningState : provisioningStates) {
            provisioningStateRepository.updateDesiredHash(provisioningState.getTenantId(),
                    provisioningState.getInternalId(),
                    provisioningState.getDesiredHash(),
                    provisioningState.getDisplayName(),
                    now);
        }
    }

    /**
     * Writes what a publish run did to each state (current hash, resource times and id in the
     * target), all with the given processed time, then deletes the last errors with the given
     * ids, as those states were published successfully.
     */
    public void updateAllForPublishing(List<ProvisioningStateDb> provisioningStates,
            Set<Long> deleteErrorsWithIds, LocalDateTime publisherProcessedTime) {
        for (ProvisioningStateDb provisioningState : provisioningStates) {
            provisioningStateRepository.updateCurrentHash(provisioningState.getTenantId(),
                    provisioningState.getInternalId(),
                    provisioningState.getCurrentHash(),
                    provisioningState.getResourceCreateTime(),
                    provisioningState.getResourceUpdateTime(),
                    publisherProcessedTime,
                    provisioningState.getResourceIdInTarget());
        }
        if (CollectionUtils.isNotEmpty(deleteErrorsWithIds)) {
            provisioningStateLastErrorRepository.deleteAllById(deleteErrorsWithIds);
        }
    }

    /**
     * Saves the last error of each state whose publish failed, and marks those states processed at
     * the given time.
     */
    public void updateForPublishFailures(List<ProvisioningStateLastErrorDb> provisioningStateErrors,
            LocalDateTime publisherProcessedTime) {
        if (CollectionUtils.isEmpty(provisioningStateErrors)) {
            return;
        }
        provisioningStateLastErrorRepository.saveAll(provisioningStateErrors);
        Map<String, Set<Long>> stateIdsByTenant = provisioningStateErrors.stream()
                .collect(Collectors.groupingBy(ProvisioningStateLastErrorDb::getTenantId,
                        Collectors.mapping(ProvisioningStateLastErrorDb::getProvStateInternalId, Collectors.toSet())));
        stateIdsByTenant.forEach((tenantId, stateIds) ->
                provisioningStateRepository.updatePublisherProcessedTime(tenantId, stateIds, publisherProcessedTime));
    }

    /**
     * Deletes the states of the given resources for one configuration and resource type, with
     * their last errors.
     */
    public void deleteAllByTenantIdAndResourceInternalIdInAndConfigIdAndResourceType(String tenantId,
            List<Long> resourceInternalIds, Integer configId, ProvisioningResourceType resourceType) {
        List<ProvisioningStateDb> provisioningStates = provisioningStateRepository
                .findAllByTenantIdAndResourceInternalIdInAndConfigIdAndResourceType(tenantId, resourceInternalIds,
                        configId, resourceType);
        if (provisioningStates.isEmpty()) {
            return;
        }
        provisioningStateLastErrorRepository.deleteAllById(provisioningStates.stream()
                .map(ProvisioningStateDb::getInternalId)
                .collect(Collectors.toList()));
        provisioningStateRepository.deleteAll(provisioningStates);
    }

    /**
     * Stores the id in the target of each resource, keyed by the resource internal id. A state is
     * written only when it has no id in the target yet or already holds the same one. Returns the
     * internal ids whose state was not written: no state exists for them in this configuration, or
     * it holds a different id in the target.
     */
    public Set<Long> updateResourceIdInTargetBy(String tenantId, Integer configId,
            ProvisioningResourceType resourceType, Map<Long, String> resourceInternalIdToResourceIdInTargetMap) {
        Set<Long> failedInternalIds = new HashSet<>();
        resourceInternalIdToResourceIdInTargetMap.forEach((resourceInternalId, resourceIdInTarget) -> {
            int updated = provisioningStateRepository.updateResourceIdInTargetBasedOn(tenantId, configId, resourceType,
                    resourceInternalId, resourceIdInTarget);
            if (updated == 0) {
                failedInternalIds.add(resourceInternalId);
            }
        });
        return failedInternalIds;
    }

    /**
     * Deletes the states with the given internal ids, with their last errors.
     */
    public void deleteAllByIdInBatch(Iterable<Long> internalIds) {
        provisioningStateLastErrorRepository.deleteAllById(internalIds);
        provisioningStateRepository.deleteAllByIdInBatch(internalIds);
    }
}
