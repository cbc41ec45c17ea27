/*
 * Asynchronous store contract for ProvisioningStateLastError records; the interface-level
 * @ParametersAreNonnullByDefault makes every parameter non-null by contract. Callers save error
 * batches, look errors up by provisioning state internal ids or by config id, split a config's
 * errors by retry eligibility, and read a total error count or a retryable flag per directory.
 */
package com.vmware.vidm.usergroup.datastore.provisioning;

import com.vmware.vidm.usergroup.model.business.ProvisioningStateLastError;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface ProvisioningStateLastErrorDataService {

    CompletableFuture<Void> saveAll(List<ProvisioningStateLastError> stateLastErrors);

    CompletableFuture<List<ProvisioningStateLastError>> findProvisioningStateLastErrorByTenantIdAndProvStateInternalIdList(
            String tenantId, List<Long> internalIds);

    CompletableFuture<List<ProvisioningStateLastError>> findProvisioningStateLastErrorByTenantIdConfigId(
            String tenantId, int configId);

    /**
     * retryTime is the moment against which retry eligibility is judged for this call.
     */
    CompletableFuture<List<ProvisioningStateLastError>> findProvisioningStateLastErrorByTenantIdConfigIdEligibleForRetry(
            String tenantId, int configId, LocalDateTime retryTime);

    /**
     * The Optional is itself non-null, so a caller either passes Optional.empty() or a present
     * list of internal ids.
     */
    CompletableFuture<List<ProvisioningStateLastError>> findProvisioningStateLastErrorByTenantIdConfigIdNotEligibleForRetry(
            String tenantId, int configId, Optional<List<Long>> internalIds);

    /**
     * Counts per tenant and directory, with the result as an Integer in the future.
     */
    CompletableFuture<Integer> getTotalErrorCount(String tenantId, Integer directoryInternalId);

    CompletableFuture<Boolean> hasErrorsEligibleForRetry(String tenantId, Integer directoryInternalId);
}
