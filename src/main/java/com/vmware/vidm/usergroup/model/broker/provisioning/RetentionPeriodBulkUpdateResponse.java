/*
 * Holds an identity provider id, the list of directory configuration ids it covers and a retention
 * period as a mutable bean; each with-method delegates to its setter and returns this for
 * chaining.
 */
package com.vmware.vidm.usergroup.model.broker.provisioning;

import java.time.Period;
import java.util.List;
import java.util.UUID;

public class RetentionPeriodBulkUpdateResponse {
    private UUID identityProviderId;
    /**
     * The setter and with-method store the list reference as given, so later changes the caller
     * makes to that list show through the getter.
     */
    private List<UUID> directoryConfigurationIds;
    private Period retentionPeriod;

    public List<UUID> getDirectoryConfigurationIds() {
        return directoryConfigurationIds;
    }

    public void setDirectoryConfigurationIds(List<UUID> directoryConfigurationIds) {
        this.directoryConfigurationIds = directoryConfigurationIds;
    }

    public Period getRetentionPeriod() {
        return retentionPeriod;
    }

    public void setRetentionPeriod(Period retentionPeriod) {
        this.retentionPeriod = retentionPeriod;
    }

    public UUID getIdentityProviderId() {
        return identityProviderId;
    }

    public void setIdentityProviderId(UUID identityProviderId) {
        this.identityProviderId = identityProviderId;
    }

    public RetentionPeriodBulkUpdateResponse withIdentityProviderId(UUID identityProviderId){
        this.setIdentityProviderId(identityProviderId);
        return this;
    }

    public RetentionPeriodBulkUpdateResponse withDirectoryConfigurationIds(List<UUID> ids){
        this.setDirectoryConfigurationIds(ids);
        return this;
    }

    /**
     * Each with-call sets only its own field, so the order of chained calls does not change the
     * result.
     */
    public RetentionPeriodBulkUpdateResponse withRetentionPeriod(Period retentionPeriod){
        this.setRetentionPeriod(retentionPeriod);
        return this;
    }
}
