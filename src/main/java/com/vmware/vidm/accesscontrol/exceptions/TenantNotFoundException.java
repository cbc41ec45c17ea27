/*
 * Formattable exception for an unknown tenant. It is created only through withId, so every
 * instance carries the tenant.not.found key and a tenantId parameter.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class TenantNotFoundException extends FormattableRuntimeException {
    public static final String MSG_TENANT_NOT_FOUND = "tenant.not.found";

    public static final String PARAM_ID = "tenantId";

    private TenantNotFoundException(final String key) {
        super(key);
    }

    public static TenantNotFoundException withId(final String tenantId) {
        return (TenantNotFoundException) new TenantNotFoundException(MSG_TENANT_NOT_FOUND)
                .addParameter(PARAM_ID, tenantId);
    }
}
