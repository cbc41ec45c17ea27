/*
 * Carries the per-run state shared by the publishing steps for one provisioning destination: the
 * job key and tenant, the provisioning config, directories by id, the adapter client, an abort
 * check, and the tuning from PublishingCalculatorConfig. Most of this is fixed at construction.
 * The error counts, the failed-delete sets per resource type and an optional checkpoint date
 * change as the run proceeds. The first constructor serves a full calculator run. The second
 * builds a context for one jit user, with page size 1, an abort check that always answers false,
 * and an empty failed-delete map.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor.model;

import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.provisioning.connection.AdapterClient;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Holds all context for publishing resources for a provisioning destination
 * Context contains information regarding calculator run
 */
@ParametersAreNonnullByDefault
public class PublishingContext {
    private final ProvisioningConfig provisioningConfig;
    private final CalculationJobKey calculationJobKey;
    private final Map<Integer, Directory> directoriesById;
    private final AdapterClient adapterClient;
    /**
     * A Supplier rather than a fixed flag, so each get() can give the current abort state; the jit
     * constructor fixes it to false.
     */
    private final Supplier<Boolean> isAborted;
    private final PublishingCalculatorConfig publishingCalculatorConfig;
    // Number of errors in existing error records at start of evaluation/publishing
    private int totalErrorCountBeforeRun;
    /**
     * Left null by the jit constructor, which also leaves totalErrorCountBeforeRun at 0.
     */
    private LocalDateTime executionStartTime;
    // Number of new errors added during publishing
    private int newErrorCount;
    /**
     * Ids in the target whose deletes failed, keyed by resource type. The map passed to the first
     * constructor is held by reference, not copied, so changes are shared with the caller.
     */
    private Map<ProvisioningResourceType, Set<String>> failedDeletesByResourceType;

    private Optional<Long> jitUserInternalIdOptional = Optional.empty();
    private Optional<LocalDateTime> stopProcessingWithCheckPointDate = Optional.empty();

    /**
     * The jit id and checkpoint date start empty here, and newErrorCount starts at 0.
     */
    public PublishingContext(CalculationJobKey calculationJobKey,
                             ProvisioningConfig provisioningConfig,
                             Map<Integer, Directory> directoriesById,
                             PublishingCalculatorConfig publishingCalculatorConfig,
                             AdapterClient adapterClient,
                             int totalErrorCountBeforeRun,
                             Map<ProvisioningResourceType, Set<String>> failedDeletesByResourceType,
                             LocalDateTime executionStartTime,
                             Supplier<Boolean> isAborted) {
        this.calculationJobKey = calculationJobKey;
        this.provisioningConfig = provisioningConfig;
        this.directoriesById = directoriesById;
        this.publishingCalculatorConfig = publishingCalculatorConfig;
        this.totalErrorCountBeforeRun = totalErrorCountBeforeRun;
        this.failedDeletesByResourceType = failedDeletesByResourceType;
        this.adapterClient = adapterClient;
        this.executionStartTime = executionStartTime;
        this.isAborted = isAborted;
    }

    public PublishingContext(CalculationJobKey calculationJobKey,
                             ProvisioningConfig provisioningConfig,
                             Map<Integer, Directory> directoriesById,
                             long jitUserInternalId,
                             AdapterClient adapterClient) {
        this.provisioningConfig = provisioningConfig;
        this.calculationJobKey = calculationJobKey;
        this.directoriesById = directoriesById;
        this.jitUserInternalIdOptional = Optional.of(jitUserInternalId);
        this.isAborted = () -> false;
        // Page size is forced to 1, which setIntConfig keeps as is; the other settings keep their
        // defaults.
        this.publishingCalculatorConfig = new PublishingCalculatorConfig().withPageSize(Optional.of(1));
        // An EnumMap is mutable, so addFailedDeletes can put new types into it.
        this.failedDeletesByResourceType = new EnumMap<>(ProvisioningResourceType.class);
        this.adapterClient = adapterClient;
    }

    /**
     * True only for contexts made by the second constructor, the only place the jit id is set.
     */
    public boolean isJitUserProvision() {
        return this.jitUserInternalIdOptional.isPresent();
    }

    public Optional<Long> getJitUserInternalIdOptional() {
        return jitUserInternalIdOptional;
    }

    public CalculationJobKey getCalculationJobKey() {
        return calculationJobKey;
    }

    public Supplier<Boolean> getIsAborted() {
        return isAborted;
    }

    public ProvisioningConfig getProvisioningConfig() {
        return provisioningConfig;
    }

    public AdapterClient getAdapterClient() {
        return adapterClient;
    }

    public String getTenantId() {
        return calculationJobKey.getTenantId();
    }

    public Map<Integer, Directory> getDirectoriesById() {
        return directoriesById;
    }

    public int getMaxRetryAttemptsForErrors() {
        return publishingCalculatorConfig.getMaxRetryAttempts();
    }

    public Duration getInitialDelayForErrorRetries() {
        return publishingCalculatorConfig.getInitialRetryDelay();
    }

    public int getTotalErrorCountBeforeRun() {
        return totalErrorCountBeforeRun;
    }

    public boolean hasErrorsBeforeRunningJob() {
        // Counts only errors that existed before the run; errors added during this run are tracked
        // separately in newErrorCount.
        return totalErrorCountBeforeRun > 0;
    }

    public boolean hasNewErrors() {
        return newErrorCount > 0;
    }

    public void addNewErrorCount(int newErrorCnt) {
        // Accumulates across calls; for example, adding 3 and then 2 gives 5, and hasNewErrors
        // becomes true.
        newErrorCount += newErrorCnt;
    }

    public int getNewErrorCount() {
        return newErrorCount;
    }

    public void addFailedDeletes(ProvisioningResourceType provisioningResourceType,
                                 Set<String> failedDeletesIdInTarget) {
        // On the first call for a type, the given set itself becomes the stored set. It must
        // therefore be mutable for later addAll and removeAll calls, and the caller's set changes
        // along with them.
        if (failedDeletesByResourceType.containsKey(provisioningResourceType)) {
            failedDeletesByResourceType.get(provisioningResourceType).addAll(failedDeletesIdInTarget);
        } else {
            failedDeletesByResourceType.put(provisioningResourceType, failedDeletesIdInTarget);
        }
    }

    public void removeFromFailedDeletes(ProvisioningResourceType provisioningResourceType,
                                        Set<String> removeFromSet) {
        // A type that was never added is ignored rather than given an empty entry.
        if (failedDeletesByResourceType.containsKey(provisioningResourceType)) {
            failedDeletesByResourceType.get(provisioningResourceType).removeAll(removeFromSet);
        }
    }

    public Set<String> getFailedDeletes(ProvisioningResourceType provisioningResourceType) {
        // Returns the live stored set, or an immutable empty set for a type with no failures, so
        // the result must not be added to.
        return failedDeletesByResourceType.getOrDefault(provisioningResourceType, Collections.emptySet());
    }

    public LocalDateTime getExecutionStartTime() {
        return executionStartTime;
    }

    public Optional<LocalDateTime> getStopProcessingWithCheckPointDate() {
        return stopProcessingWithCheckPointDate;
    }

    public void setStopProcessingWithCheckPointDate(Optional<LocalDateTime> stopProcessingWithCheckPointDate) {
        // Passing Optional.empty() clears a previously set checkpoint date.
        this.stopProcessingWithCheckPointDate = stopProcessingWithCheckPointDate;
    }
}
