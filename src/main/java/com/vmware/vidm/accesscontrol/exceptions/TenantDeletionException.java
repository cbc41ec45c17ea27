/*
 * Formattable exception reporting that a tenant's deletion is in progress. It is built only
 * through withId, which records the tenant id under the tenantId parameter.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class TenantDeletionException extends FormattableRuntimeException {
    public static final String MSG_TENANT_DELETION_INPROGRESS = "tenant.deletion.inprogress";

    public static final String PARAM_ID = "tenantId";

    private TenantDeletionException(final String key) {
        super(key);
    }

    public static TenantDeletionException withId(final String tenantId) {
        // The cast narrows the superclass result of addParameter back to this class.
        return (TenantDeletionException) new TenantDeletionException(MSG_TENANT_DELETION_INPROGRESS)
                .addParameter(PARAM_ID, tenantId);
    }
}
