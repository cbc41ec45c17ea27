/*
 * Contract for a per-resource-type evaluator that looks up resources asynchronously, either those
 * modified within a time range one page at a time or those named by explicit internal ids;
 * ResourceEvaluatorFactory keys implementations by getProvisioningResourceType.
 */
package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.evaluator;

import com.vmware.vidm.usergroup.calculator.provisioning.evaluation.model.ResourceEvaluationResult;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

import java.time.LocalDateTime;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public interface ResourceEvaluatorService {
    /**
     * Takes the paging position as a page number together with the last resource id, plus the
     * selected user principals, and delivers the result as a future.
     */
    CompletableFuture<ResourceEvaluationResult> findNextPageModifiedResourcesByLastModifiedTimeBetween(String tenantId,
                                                                                                       Integer resourceConfigurationId,
                                                                                                       LocalDateTime lastModifiedFrom,
                                                                                                       LocalDateTime lastModifiedTo,
                                                                                                       int pageNumber,
                                                                                                       Long lastResourceId,
                                                                                                       Set<Integer> selectedUserPrincipals);

    /**
     * Takes a set of internal ids, the same shape ResourceEvaluationContext hands out one page at
     * a time from its out-of-band queue.
     */
    CompletableFuture<ResourceEvaluationResult> findByResourceInternalIds(String tenantId,
                                                                           Set<Long> resourceInternalIds,
                                                                           Set<Integer> selectedUserPrincipals);

    /**
     * Must be unique across implementations, since the factory rejects duplicate types.
     */
    ProvisioningResourceType getProvisioningResourceType();
}
