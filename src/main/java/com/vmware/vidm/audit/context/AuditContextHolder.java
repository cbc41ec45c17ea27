/*
 * Routes ContextHolder get and set to AuditContext's static per-thread accessors, so both act on
 * the calling thread.
 */
package com.vmware.vidm.audit.context;

import com.vmware.vidm.common.ContextHolder;

public class AuditContextHolder extends ContextHolder<AuditContext> {

    @Override
    public AuditContext get() {
        return AuditContext.get();
    }

    @Override
    public void set(final AuditContext context) {
        AuditContext.set(context);
    }

}
