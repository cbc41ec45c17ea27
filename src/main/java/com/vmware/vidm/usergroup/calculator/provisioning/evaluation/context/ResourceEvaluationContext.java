/*
 * Holds the per-resource-type paging state of one evaluation pass: where the resource query and
 * the change-event query stand, whether more pages remain, and a queue of resource internal ids to
 * be re-evaluated outside the modified-time scan. Callers fill the queue with
 * addUpsertOutOfBoundResourceInternalIds, drain it one page at a time with
 * takeOnePageOutOfBandResourceInternalIdsToProcess, and can drop ids early with
 * removeProcessedOutOfBoundResourceInternalIds. The with* methods mutate this instance and return
 * it, so chained calls all act on one shared object.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.context;

import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.model.ResourceChangeEventQueryStatus;
import com.vmware.vidm.usergroup.calculator.provisioning.model.ResourceQueryStatus;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ResourceEvaluationContext {
    private ProvisioningResourceType provisioningResourceType;
    /**
     * Default instances keep the getters non-null until a with* call replaces them;
     * ResourceEvaluationContextProcessor swaps both when a time window is present.
     */
    private ResourceQueryStatus resourceQueryStatus = new ResourceQueryStatus();
    private ResourceChangeEventQueryStatus resourceChangeEventQueryStatus = new ResourceChangeEventQueryStatus();
    // set once a page of out-of-band resource ids has been taken for processing
    private boolean outOfBandProcessing;
    /**
     * Package-private and initially true, so a fresh context reports more data until
     * withHasNext(false) is called.
     */
    boolean hasNext = true;

    /**
     * Insertion order is kept so pages come out in the order ids were queued, and an id queued
     * twice is held once.
     */
    private Set<Long> upsertOutOfBandResourceInternalIds = new LinkedHashSet<>();

    public ResourceEvaluationContext(ProvisioningResourceType provisioningResourceType) {
        this.provisioningResourceType = provisioningResourceType;
    }

    public ResourceChangeEventQueryStatus getResourceChangeEventQueryStatus() {
        return resourceChangeEventQueryStatus;
    }

    public ResourceQueryStatus getResourceQueryStatus() {
        return resourceQueryStatus;
    }

    public ProvisioningResourceType getProvisioningResourceType() {
        return provisioningResourceType;
    }

    public ResourceEvaluationContext withResourceQueryStatus(ResourceQueryStatus resourceQueryStatus) {
        this.resourceQueryStatus = resourceQueryStatus;
        return this;
    }

    public ResourceEvaluationContext withResourceChangeEventQueryStatus(ResourceChangeEventQueryStatus resourceChangeEventQueryStatus) {
        this.resourceChangeEventQueryStatus = resourceChangeEventQueryStatus;
        return this;
    }

    public boolean hasAnyUpsertOutOfBandResourceInternalIds() {
        return !upsertOutOfBandResourceInternalIds.isEmpty();
    }

    /**
     * Takes up to pageSize ids from the front of the queue and removes them. Example: queue [5, 7,
     * 9] with pageSize 2 returns {5, 7} and leaves [9]. The returned set comes from
     * Collectors.toSet, so it does not keep that order.
     */
    public Set<Long> takeOnePageOutOfBandResourceInternalIdsToProcess(int pageSize) {
        Set<Long> records = upsertOutOfBandResourceInternalIds.stream().limit(pageSize).collect(Collectors.toSet());
        upsertOutOfBandResourceInternalIds.removeAll(records);
        // Set even when the returned page is empty; nothing in this class clears it again.
        outOfBandProcessing = true;
        return records;
    }

    public boolean isOutOfBandProcessing() {
        return outOfBandProcessing;
    }

    public ResourceEvaluationContext addUpsertOutOfBoundResourceInternalIds(List<Long> upsertOutOfBoundResourceInternalIds) {
        this.upsertOutOfBandResourceInternalIds.addAll(upsertOutOfBoundResourceInternalIds);
        return this;
    }

    public ResourceEvaluationContext removeProcessedOutOfBoundResourceInternalIds(Set<Long> processedResourceInternalIds) {
        // Removes every queued id present in the given set; ids that were never queued are
        // ignored.
        this.upsertOutOfBandResourceInternalIds.removeIf(processedResourceInternalIds::contains);
        return this;
    }

    public ResourceEvaluationContext withHasNext(boolean hasNext) {
        this.hasNext = hasNext;
        return this;
    }

    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ResourceEvaluationContext{");
        sb.append("provisioningResourceType=").append(provisioningResourceType);
        sb.append(", resourceQueryStatus=").append(resourceQueryStatus);
        sb.append(", resourceChangeEventQueryStatus=").append(resourceChangeEventQueryStatus);
        sb.append(", upsertOutOfBoundResourceInternalIds=").append(upsertOutOfBandResourceInternalIds);
        sb.append(", hasNext=").append(hasNext);
        sb.append('}');
        return sb.toString();
    }
}
