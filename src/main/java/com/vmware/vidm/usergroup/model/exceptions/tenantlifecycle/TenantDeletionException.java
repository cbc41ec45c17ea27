/*
 * Signals that an operation was refused because the tenant is being deleted.
 */
package com.vmware.vidm.usergroup.model.exceptions.tenantlifecycle;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class TenantDeletionException extends FormattableRuntimeException {
    /**
     * Private, so withDeletionInProgress is the only way in and every instance carries
     * TENANT_DELETION_INPROGRESS.
     */
    private TenantDeletionException(final String message) {
        super(message);
    }

    public static final String TENANT_DELETION_INPROGRESS = "tenant.deletion.in.progress";

    public static TenantDeletionException withDeletionInProgress() {
        return new TenantDeletionException(TENANT_DELETION_INPROGRESS);
    }
}
