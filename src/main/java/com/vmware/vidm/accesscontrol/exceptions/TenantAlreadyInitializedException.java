/*
 * Formattable exception for a tenant that is already initialized. The private constructor forces
 * use of withId, which attaches the tenant id under PARAM_ID.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class TenantAlreadyInitializedException extends FormattableRuntimeException {
    public static final String MSG_KEY_ALREADY_INITIALIZED = "tenant.already.initialized";
    public static final String PARAM_ID = "tenantId";

    private TenantAlreadyInitializedException(final String key) {
        super(key);
    }

    public static TenantAlreadyInitializedException withId(final String tenantId) {
        // Example: withId("t1") yields the key tenant.already.initialized with tenantId set to
        // "t1".
        return (TenantAlreadyInitializedException) new TenantAlreadyInitializedException(MSG_KEY_ALREADY_INITIALIZED)
                .addParameter(PARAM_ID, tenantId);
    }
}
