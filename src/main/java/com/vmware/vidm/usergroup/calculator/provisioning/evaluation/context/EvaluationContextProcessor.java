/*
 * Builds an EvaluationContext either for a scheduled calculation job run or for provisioning a
 * single user. In both cases it sets the scalar settings first, then creates a
 * ResourceEvaluationContext for each enabled resource type through
 * ResourceEvaluationContextProcessor. Types are registered in the fixed order attribute alias,
 * directory, group, user, membership, which then becomes the processing order.
 * detectAbortingCalculator reads the context's abort supplier and reports an abort as a failed
 * future.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.context;

import com.vmware.vidm.calculators.CalculationJobExecutionReference;
import com.vmware.vidm.calculators.CalculationJobExecutionStatus;
import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.TimeWindow;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.usergroup.calculator.provisioning.publishing.processor.model.EvaluationCalculatorAbortedException;
import com.vmware.vidm.usergroup.model.business.ProvisioningConfig;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.resourceselection.ResourceConfiguration;
import com.vmware.vidm.usergroup.model.business.resourceselection.ResourcesSelection;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
public class EvaluationContextProcessor {
    private static final Logger log = LoggerFactory.getLogger(EvaluationContextProcessor.class);
    private ResourceEvaluationContextProcessor resourceContextProcessor;

    @Autowired
    public EvaluationContextProcessor(ResourceEvaluationContextProcessor resourceContextProcessor) {
        this.resourceContextProcessor = resourceContextProcessor;
    }

    public EvaluationContext newEvaluationContext(CalculationJobExecutionReference calculationJobExecutionReference,
                                                  CalculationJobExecutionStatus calculationJobExecutionStatus,
                                                  ProvisioningConfig provisioningConfig,
                                                  Integer pageSize) {
        // Optional.of requires the job status to carry a time window; a null one throws here.
        Optional<TimeWindow> timeWindow = Optional.of(calculationJobExecutionStatus.getTimeWindow());

        // The abort check is bound to the live status object, so later calls reflect its current
        // state.
        final EvaluationContext evaluationContext = new EvaluationContext()
                .withTimeWindowOptional(timeWindow)
                .withCalculationJobKey(calculationJobExecutionReference.getKey())
                .withResourcesSelection(provisioningConfig.getResourceSelection())
                .withConfigId(provisioningConfig.getInternalConfigId())
                .withPageSize(pageSize)
                .withIncludeVcsJitDirectory(provisioningConfig.getResourceSelection() != null && provisioningConfig.getResourceSelection().isIncludeVcsDirectory())
                .withIsAborted(calculationJobExecutionStatus::isAborted);

        // Initializes resource evaluation contexts
        initializeResourceContext(evaluationContext);

        return evaluationContext;
    }

    public EvaluationContext newEvaluationContextForOneUser(ProvisioningConfig provisioningConfig,
                                                            Long userResourceInternalId) {
        // The page size is 1, there is no time window, and the abort supplier keeps its default,
        // so detectAbortingCalculator never fails for this context.
        final EvaluationContext evaluationContext = new EvaluationContext()
                .withPageSize(1)
                .withResourcesSelection(new ResourcesSelection().withUsers(new ResourceConfiguration().withEnabled(true)))
                .withIncludeVcsJitDirectory(provisioningConfig.getResourceSelection() != null && provisioningConfig.getResourceSelection().isIncludeVcsDirectory())
                .withConfigId(provisioningConfig.getInternalConfigId());
        // With no job execution reference, the key is built from the config's tenant id and its id
        // as a string.
        evaluationContext.withCalculationJobKey(new CalculationJobKey(provisioningConfig.getTenantId(), provisioningConfig.getId().toString()));

        // Initializes resource evaluation contexts
        initializeResourceContext(evaluationContext);

        // Add the user resource internal ID to the resource evaluation context
        final ResourceEvaluationContext resourceEvaluationContextUser = evaluationContext.getOrderedResourceEvaluationContextsToProcess().get(0);
        // Registers the requested user's internal id as an upsert id on that user context.
        resourceEvaluationContextUser.addUpsertOutOfBoundResourceInternalIds(Collections.singletonList(userResourceInternalId));

        return evaluationContext;
    }

    public CompletableFuture<Void> detectAbortingCalculator(EvaluationContext evaluationContext) {
        // Comparing with Boolean.TRUE treats a null result from the supplier as not aborted.
        if (Boolean.TRUE.equals(evaluationContext.getIsAborted().get())) {
            log.warn("Aborted during provisioning the resource jobKey={}",
                    evaluationContext.getCalculationJobKey());
            // The abort is returned as a failed future rather than thrown, so a chain composed on
            // it skips its later stages.
            return CompletableFutures.failed(new EvaluationCalculatorAbortedException());
        }
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    /**
     * Expects a non-null selection, because its getters are called directly.
     */
    private List<ProvisioningResourceType> listEnabledResourceTypes(EvaluationContext evaluationContext) {
        final ResourcesSelection resourcesSelection = evaluationContext.getResourcesSelection();
        final List<ProvisioningResourceType> result = new LinkedList<>();
        // Adding order sets the processing order: for example, with groups and users enabled the
        // result is GROUP, USER, MEMBERSHIP.
        addResourceSelection(Optional.ofNullable(resourcesSelection.getAttributes()), result, ProvisioningResourceType.ATTRIBUTE_ALIAS);
        addResourceSelection(Optional.ofNullable(resourcesSelection.getDirectories()), result, ProvisioningResourceType.DIRECTORY);
        addResourceSelection(Optional.ofNullable(resourcesSelection.getGroups()), result, ProvisioningResourceType.GROUP);
        addResourceSelection(Optional.ofNullable(resourcesSelection.getUsers()), result, ProvisioningResourceType.USER);
        // Membership has no selection of its own; it follows the group resource selection
        addResourceSelection(Optional.ofNullable(resourcesSelection.getGroups()), result, ProvisioningResourceType.MEMBERSHIP);

        return result;
    }

    private void initializeResourceContext(EvaluationContext evaluationContext) {
        for (ProvisioningResourceType provisioningResourceType : listEnabledResourceTypes(evaluationContext)) {
            evaluationContext.addEvaluationContext(resourceContextProcessor.newResourceEvaluationContext(evaluationContext, provisioningResourceType));
        }
    }

    private void addResourceSelection(Optional<ResourceConfiguration> resourceConfiguration,
                                      List<ProvisioningResourceType> result,
                                      ProvisioningResourceType provisioningResourceType) {
        // Adds nothing when the configuration is absent or disabled, and adds the type once when
        // it is enabled.
        resourceConfiguration
                .filter(ResourceConfiguration::isEnabled)
                .ifPresent((e) -> result.add(provisioningResourceType));
    }


}
