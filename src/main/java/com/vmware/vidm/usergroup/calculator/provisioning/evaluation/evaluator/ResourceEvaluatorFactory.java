/*
 * Indexes the ResourceEvaluatorService beans by the resource type each one reports, so callers can
 * fetch the evaluator for a given type.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.evaluator;

import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ResourceEvaluatorFactory {
    Map<ProvisioningResourceType, ResourceEvaluatorService> provisioningResourceTypeResourceEvaluatorServiceMap;


    public ResourceEvaluatorFactory(List<ResourceEvaluatorService> resourceEvaluatorServices) {
        // Collectors.toMap throws IllegalStateException when two services report the same type, so
        // construction fails on duplicates.
        provisioningResourceTypeResourceEvaluatorServiceMap = resourceEvaluatorServices
                .stream()
                .collect(Collectors.toMap(ResourceEvaluatorService::getProvisioningResourceType, Function.identity()));
    }

    public ResourceEvaluatorService getResourceEvaluator(ProvisioningResourceType provisioningResourceType) {
        // Returns null for a type with no registered service.
        return provisioningResourceTypeResourceEvaluatorServiceMap.get(provisioningResourceType);
    }

}
