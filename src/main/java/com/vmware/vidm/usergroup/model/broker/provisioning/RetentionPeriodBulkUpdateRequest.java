/*
 * Carries an identity provider id and a retention period as a mutable bean, with fluent
 * with-methods that call the setters and return the same instance so both values can be set in one
 * chained expression.
 */
package com.vmware.vidm.usergroup.model.broker.provisioning;

import java.time.Period;
import java.util.UUID;

public class RetentionPeriodBulkUpdateRequest {
    private UUID identityProviderId;
    /**
     * java.time.Period is date-based, counting years, months and days, so it holds no hours or
     * smaller units.
     */
    private Period retentionPeriod;

    public UUID getIdentityProviderId() {
        return identityProviderId;
    }

    public void setIdentityProviderId(UUID identityProviderId) {
        this.identityProviderId = identityProviderId;
    }

    public Period getRetentionPeriod() {
        return retentionPeriod;
    }

    public void setRetentionPeriod(Period retentionPeriod) {
        this.retentionPeriod = retentionPeriod;
    }

    public RetentionPeriodBulkUpdateRequest withIdentityProviderId(UUID identityProviderId){
        this.setIdentityProviderId(identityProviderId);
        return this;
    }

    public RetentionPeriodBulkUpdateRequest withRetentionPeriod(Period retentionPeriod){
        this.setRetentionPeriod(retentionPeriod);
        return this;
    }
}
