/*
 * Spring Data derived queries over per-state last-error records, all scoped by tenant and most
 * also by configuration. The method names alone define the filters, so renaming one changes its
 * query.
 */
package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.usergroup.datastore.entity.provisioning.ProvisioningStateLastErrorDb;

import jakarta.transaction.Transactional;

import java.time.LocalDateTime;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
@Transactional
public interface ProvisioningStateLastErrorReadOnlyRepository extends ReadOnlyRepository<ProvisioningStateLastErrorDb, Long> {
    List<ProvisioningStateLastErrorDb> findAllByTenantIdAndConfigId(String tenantId, Integer configId);
    List<ProvisioningStateLastErrorDb> findAllByTenantIdAndProvStateInternalIdIn(String tenantId, List<Long> provStateInternalIds);
    /**
     * Returns errors whose retry flag equals the argument and whose next attempt time is strictly
     * before the given time, earliest attempt first.
     */
    List<ProvisioningStateLastErrorDb> findAllByTenantIdAndConfigIdAndEligibleForRetryAndNextAttemptTimeBeforeOrderByNextAttemptTime(String tenantId, Integer configId, Boolean eligibleForRetry, LocalDateTime nextAttemptTime);
    /**
     * Matches errors that are neither retryable nor scheduled; the next method narrows the same
     * set to the given state ids.
     */
    List<ProvisioningStateLastErrorDb> findAllByTenantIdAndConfigIdAndEligibleForRetryFalseAndNextAttemptTimeIsNull(String tenantId, Integer configId);
    List<ProvisioningStateLastErrorDb> findAllByTenantIdAndConfigIdAndEligibleForRetryFalseAndNextAttemptTimeIsNullAndProvStateInternalIdIn(String tenantId, Integer configId, List<Long> provStateInternalIds);
    int countByTenantIdAndConfigId(String tenantId, Integer configId);
    boolean existsByTenantIdAndConfigIdAndEligibleForRetry(String tenantId, Integer configId, boolean eligibleForRetry);
}
