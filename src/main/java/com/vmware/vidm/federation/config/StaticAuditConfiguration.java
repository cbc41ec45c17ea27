/*
 * Audit configuration whose disabled flag is fixed by the constructor argument.
 */
package com.vmware.vidm.federation.config;

import com.vmware.vidm.audit.config.AuditConfiguration;

public class StaticAuditConfiguration implements AuditConfiguration {
    private final Boolean isAuditDisabled;

    public StaticAuditConfiguration(Boolean isAuditDisabled) {
        this.isAuditDisabled = isAuditDisabled;
    }

    @Override
    public boolean isAuditingDisabled() {
        return this.isAuditDisabled;
    }
}
