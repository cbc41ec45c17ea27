package com.vmware.vidm.audit.model;

/**
 * Builds an {@link Audit}.
 */
public class AuditBuilder extends AbstractAuditBuilder<AuditBuilder, Audit> {

    public AuditBuilder() {
        super(new Audit());
    }
}
