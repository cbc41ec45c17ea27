/*
 * Signals that a tenant is not initialized, as a runtime exception whose fixed message key travels
 * with the tenant id as its only parameter.
 */
package com.vmware.vidm.usergroup.model.exceptions.attributedefinitions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Built only through withId, so every instance names the tenant under the "tenantId" parameter.
 */
public class TenantNotInitializedException extends FormattableRuntimeException {

    public static final String MSG_KEY_NOT_INITIALIZED = "tenant.not.initialized";

    public static final String PARAM_ID = "tenantId";

    private TenantNotInitializedException(String messageKey) {
        super(messageKey);
    }

    public static TenantNotInitializedException withId(String tenantId) {
        // Builds the instance with the fixed key, then chains addParameter and casts the result
        // back, so one expression returns an exception carrying the tenant id.
        return (TenantNotInitializedException) new TenantNotInitializedException(MSG_KEY_NOT_INITIALIZED)
                .addParameter(PARAM_ID, tenantId);
    }

}
