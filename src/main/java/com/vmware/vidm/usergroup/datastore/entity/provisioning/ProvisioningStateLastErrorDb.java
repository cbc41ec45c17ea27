/*
 * Maps one row of the UGS_ProvisioningStateLastError table to the ProvisioningStateLastError
 * model. A row holds retry bookkeeping for one provisioning state (retry eligibility, attempt
 * count, last and next attempt times, message), keyed by that state's internal id. The key has no
 * generator, so the caller must set provStateInternalId before persisting. The mapping annotations
 * sit on the getters, and the linked ProvisioningStateDb is held only in memory through a
 * @Transient getter.
 */
package com.vmware.vidm.usergroup.datastore.entity.provisioning;

import com.vmware.vidm.token.datastore.converter.JpaLocalDateTimeConverter;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;
import com.vmware.vidm.usergroup.model.business.ProvisioningStateLastError;

import jakarta.annotation.Nullable;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.LocalDateTime;

@Table(name = "\"UGS_ProvisioningStateLastError\"")
@Entity
@SequenceGenerator(name = "idgen", sequenceName = "\"UGS_ProvisioningStateLastError_internalId_seq\"", allocationSize = 51, initialValue = 101)
public class ProvisioningStateLastErrorDb implements ProvisioningStateLastError {

    private Long provStateInternalId;
    private String tenantId;

    private Integer configId;
    private boolean eligibleForRetry;
    /**
     * Boxed, so this value is null when never set, unlike eligibleForRetry.
     */
    private Integer numberOfAttempts;
    private LocalDateTime lastAttemptTime;
    private LocalDateTime nextAttemptTime;
    private String errorMessage;

    @Transient
    private ProvisioningStateDb provisioningStateDb;

    @Id
    @Column(updatable = false)
    @Override
    public Long getProvStateInternalId() {
        return provStateInternalId;
    }

    public void setProvStateInternalId(final Long provStateInternalId) {
        this.provStateInternalId = provStateInternalId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(final String tenantId) {
        this.tenantId = tenantId;
    }

    public Integer getConfigId() {
        return configId;
    }

    public void setConfigId(final Integer configId) {
        this.configId = configId;
    }

    /**
     * Returns the primitive field boxed, so the result is never null, and it is false until set.
     */
    public Boolean isEligibleForRetry() {
        return eligibleForRetry;
    }

    public void setEligibleForRetry(final boolean eligibleForRetry) {
        this.eligibleForRetry = eligibleForRetry;
    }

    public Integer getNumberOfAttempts() {
        return numberOfAttempts;
    }

    public void setNumberOfAttempts(final Integer numberOfAttempts) {
        this.numberOfAttempts = numberOfAttempts;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Convert(converter = JpaLocalDateTimeConverter.class)
    public LocalDateTime getLastAttemptTime() {
        return lastAttemptTime;
    }

    public void setLastAttemptTime(final LocalDateTime lastAttemptTime) {
        this.lastAttemptTime = lastAttemptTime;
    }

    /**
     * Marked nullable; like the last attempt time, it passes through JpaLocalDateTimeConverter.
     */
    @Convert(converter = JpaLocalDateTimeConverter.class)
    @Nullable
    public LocalDateTime getNextAttemptTime() {
        return nextAttemptTime;
    }

    public void setNextAttemptTime(final LocalDateTime nextAttemptTime) {
        this.nextAttemptTime = nextAttemptTime;
    }

    /**
     * Not persisted, so this is null after a load until setProvisioningState is called.
     */
    @Transient
    public ProvisioningStateDb getProvisioningStateDb() {
        return this.provisioningStateDb;
    }

    /**
     * The cast requires a ProvisioningStateDb: any other ProvisioningState implementation throws
     * ClassCastException, while null is kept as null.
     */
    public void setProvisioningState(ProvisioningState provisioningState) {
        this.provisioningStateDb = (ProvisioningStateDb) provisioningState;
    }
}
