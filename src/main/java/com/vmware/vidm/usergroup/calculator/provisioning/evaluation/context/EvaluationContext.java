/*
 * Mutable per-run settings for a provisioning evaluation, filled in through fluent with* methods
 * that each set one field and return the same instance. It also keeps one
 * ResourceEvaluationContext per resource type, in the order the contexts were added. Both type
 * lookups and the ordered list come from that one map. Fields that are never set keep their
 * defaults: an empty time window, no excluded directories and an abort check that reports false.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.context;

import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.TimeWindow;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.resourceselection.ResourcesSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class EvaluationContext {
    /**
     * Insertion-ordered, so processing follows the order in which contexts were added. Adding a
     * type again replaces its context but keeps its first position.
     */
    private Map<ProvisioningResourceType, ResourceEvaluationContext> resourceTypeResourceEvaluationContextMap = new LinkedHashMap<>();
    private CalculationJobKey calculationJobKey;
    /**
     * Stays empty unless a caller sets it, as the single-user path does not.
     */
    private Optional<TimeWindow> timeWindowOptional = Optional.empty();
    private int pageSize;
    private ResourcesSelection resourcesSelection;
    private Integer configId;
    private boolean includeVcsJitDirectory = false;
    /**
     * Defaults to an immutable empty set, so callers should replace it rather than add to it.
     */
    private Set<Integer> excludedDirectoryIds = Collections.emptySet();
    /**
     * Polled on demand instead of stored as a flag, so each call can see an abort raised after the
     * context was built.
     */
    private Supplier<Boolean> isAborted = () -> false;

    public Supplier<Boolean> getIsAborted() {
        return isAborted;
    }

    public void setIsAborted(Supplier<Boolean> isAborted) {
        this.isAborted = isAborted;
    }

    public boolean isIncludeVcsJitDirectory() {
        return includeVcsJitDirectory;
    }

    public void setIncludeVcsJitDirectory(boolean includeVcsJitDirectory) {
        this.includeVcsJitDirectory = includeVcsJitDirectory;
    }

    public Set<Integer> getExcludedDirectoryIds() {
        return excludedDirectoryIds;
    }

    public void setExcludedDirectoryIds(Set<Integer> excludedDirectoryIds) {
        this.excludedDirectoryIds = excludedDirectoryIds;
    }

    public Optional<TimeWindow> getTimeWindowOptional() {
        return timeWindowOptional;
    }

    public CalculationJobKey getCalculationJobKey() {
        return calculationJobKey;
    }

    public Optional<ResourceEvaluationContext> getResourceEvaluationContext(ProvisioningResourceType provisioningResourceType) {
        // getOrDefault with null followed by ofNullable turns a missing type into Optional.empty
        // rather than null.
        return Optional.ofNullable(resourceTypeResourceEvaluationContextMap.getOrDefault(provisioningResourceType, null));
    }

    public String getTenantId() {
        // Requires the job key to have been set first; otherwise this dereferences null.
        return calculationJobKey.getTenantId();
    }

    public Integer getConfigId() {
        return configId;
    }

    public int getPageSize() {
        return pageSize;
    }

    public ResourcesSelection getResourcesSelection() {
        return resourcesSelection;
    }

    /**
     * The ProvisioningResourceTypes that needs to be processed (based on config selection).
     */
    public Set<ProvisioningResourceType> getProvisioningTypesToProcess() {
        // Read-only view of the live key set, so it reflects contexts added after this call.
        return Collections.unmodifiableSet(resourceTypeResourceEvaluationContextMap.keySet());
    }

    public List<ResourceEvaluationContext> getOrderedResourceEvaluationContextsToProcess() {
        // Returns a fresh list copy in map order, so changing the list leaves the map unchanged,
        // while the contexts inside are shared.
        return new ArrayList<>(resourceTypeResourceEvaluationContextMap.values());
    }

    public EvaluationContext withPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public EvaluationContext withCalculationJobKey(CalculationJobKey calculationJobKey) {
        this.calculationJobKey = calculationJobKey;
        return this;
    }

    public EvaluationContext withTimeWindowOptional(Optional<TimeWindow> timeWindowOptional) {
        this.timeWindowOptional = timeWindowOptional;
        return this;
    }

    public EvaluationContext withResourcesSelection(ResourcesSelection resourcesSelection) {
        this.resourcesSelection = resourcesSelection;
        return this;
    }

    public EvaluationContext withConfigId(Integer configId) {
        this.configId = configId;
        return this;
    }

    public void addEvaluationContext(ResourceEvaluationContext newResourceEvaluationContext) {
        // Keyed by the context's own resource type, so a second context of the same type
        // overwrites the first.
        this.resourceTypeResourceEvaluationContextMap.put(newResourceEvaluationContext.getProvisioningResourceType(), newResourceEvaluationContext);
    }

    public EvaluationContext withIncludeVcsJitDirectory( boolean includeVcsJitDirectory){
        this.includeVcsJitDirectory = includeVcsJitDirectory;
        return this;
    }

    public EvaluationContext withExcludedDirectoryIds(Set<Integer> excludedDirectoryIds){
        this.excludedDirectoryIds = excludedDirectoryIds;
        return this;
    }

    public EvaluationContext withIsAborted(Supplier<Boolean> isAborted) {
        this.isAborted = isAborted;
        return this;
    }
}
