/*
 * Exposes the per-thread Statistics through the ContextHolder type by handing set and get to
 * AuditStatisticsContext, so get never yields null.
 */
package com.vmware.vidm.audit.statistics;

import com.vmware.vidm.common.ContextHolder;

/**
 * Provides Audit Statistics context holder
 */
public class AuditStatisticsContextHolder extends ContextHolder<AuditStatistician.Statistics> {

    @Override
    public void set(AuditStatistician.Statistics statistics) {
        AuditStatisticsContext.set(statistics);
    }

    @Override
    public AuditStatistician.Statistics get() {
        return AuditStatisticsContext.get();
    }

}
