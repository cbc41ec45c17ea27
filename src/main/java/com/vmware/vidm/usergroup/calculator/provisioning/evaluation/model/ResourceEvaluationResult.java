/*
 * Pairs the query status that tells the next fetch where to resume with the evaluation entries
 * keyed by resource internal id; both objects are stored exactly as passed in.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.model;

import com.vmware.vidm.usergroup.calculator.provisioning.model.ResourceQueryStatus;

import java.util.Map;

public class ResourceEvaluationResult {
    ResourceQueryStatus resourceQueryStatus;
    Map<Long, ProvisioningStateEntityEvaluationResult> provisionStateEvaluationInfoMap;

    public ResourceEvaluationResult(ResourceQueryStatus resourceQueryStatus, Map<Long, ProvisioningStateEntityEvaluationResult> provisionStateEvaluationInfoMap) {
        this.resourceQueryStatus = resourceQueryStatus;
        this.provisionStateEvaluationInfoMap = provisionStateEvaluationInfoMap;
    }

    public Map<Long, ProvisioningStateEntityEvaluationResult> getProvisionStateEvaluationInfoMap() {
        return provisionStateEvaluationInfoMap;
    }

    /**
     * The getter name differs from the field, but it returns the same ResourceQueryStatus that was
     * given to the constructor.
     */
    public ResourceQueryStatus getResourceQueryInfo() {
        return resourceQueryStatus;
    }
}
