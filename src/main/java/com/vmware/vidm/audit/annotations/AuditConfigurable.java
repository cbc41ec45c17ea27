package com.vmware.vidm.audit.annotations;

/**
 * Defines and exposes {@link SuppressAudit} to allow the user to configure audit at runtime.
 *
 */
public interface AuditConfigurable {

    /**
     * Marked so that checking whether audit is enabled does not itself generate an audit.
     */
    @SuppressAudit
    boolean isAuditEnabled();
}
