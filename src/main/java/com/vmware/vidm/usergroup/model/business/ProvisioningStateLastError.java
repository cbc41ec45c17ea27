/*
 * Records the last failed provisioning attempt for one provisioning state: attempt count, message,
 * last and next attempt times, and a retry flag. withProvisioningState links the error to its
 * state and copies that state's internal id, config id and tenant id, so these three stay in step
 * with the state. Each with* default calls the matching setter and returns the same instance.
 */
package com.vmware.vidm.usergroup.model.business;

import com.vmware.vidm.usergroup.model.TenantEntity;

import java.time.LocalDateTime;

public interface ProvisioningStateLastError extends TenantEntity<ProvisioningStateLastError> {

    Long getProvStateInternalId();

    void setProvStateInternalId(Long provStateInternalId);

    Integer getConfigId();

    void setConfigId(Integer configId);

    Integer getNumberOfAttempts();

    void setNumberOfAttempts(Integer numberOfAttempts);

    String getErrorMessage();

    void setErrorMessage(String errorMessage);

    LocalDateTime getLastAttemptTime();

    void setLastAttemptTime(LocalDateTime lastAttemptTime);

    LocalDateTime getNextAttemptTime();

    void setNextAttemptTime(LocalDateTime nextAttemptTime);

    /**
     * The getter is boxed but the setter takes a primitive boolean, so a value written through
     * setEligibleForRetry is never null.
     */
    Boolean isEligibleForRetry();

    void setEligibleForRetry(boolean eligibleForRetry);

    void setProvisioningState(ProvisioningState provisioningState);

    default ProvisioningStateLastError withNextAttemptTime(LocalDateTime nextAttemptTime) {
        setNextAttemptTime(nextAttemptTime);
        return this;
    }


    default ProvisioningStateLastError withNumberOfAttempts(Integer numberOfAttempts) {
        setNumberOfAttempts(numberOfAttempts);
        return this;
    }

    default ProvisioningStateLastError withConfigId(Integer configId) {
        setConfigId(configId);
        return this;
    }

    /**
     * Despite its name, this sets the provisioning state's internal id, not an id of the error
     * itself.
     */
    default ProvisioningStateLastError withInternalId(Long internalId) {
        setProvStateInternalId(internalId);
        return this;
    }

    default ProvisioningStateLastError withErrorMessage(String errorMessage) {
        setErrorMessage(errorMessage);
        return this;
    }

    default ProvisioningStateLastError withLastAttemptTime(LocalDateTime lastAttemptTime) {
        setLastAttemptTime(lastAttemptTime);
        return this;
    }

    default ProvisioningStateLastError withEligibleForRetry(boolean eligibleForRetry) {
        setEligibleForRetry(eligibleForRetry);
        return this;
    }

    /**
     * The argument must be non-null. Its ids are read at call time, so a state whose internal id
     * is still null leaves provStateInternalId null.
     */
    default ProvisioningStateLastError withProvisioningState(ProvisioningState provisioningState) {
        setProvisioningState(provisioningState);
        setProvStateInternalId(provisioningState.getInternalId());
        setConfigId(provisioningState.getConfigId());
        setTenantId(provisioningState.getTenantId());
        return this;
    }


}
