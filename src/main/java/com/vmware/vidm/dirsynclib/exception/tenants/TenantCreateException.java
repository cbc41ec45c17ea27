/*
 * Errors for a tenant that could not be created. They are built either from a directory path under
 * the fixed MESSAGE_KEY, or from a key and parameter name chosen by the caller.
 */
package com.vmware.vidm.dirsynclib.exception.tenants;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Exception indicating the tenant could not be created
 */
public class TenantCreateException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "dirsynclib.tenant.creation.failure";
    public static final String MESSAGE_KEY_INVALID_TENANT = "dirsynclib.invalid.tenant.creation.failure";
    public static final String DIRECTORY = "directory";
    public static final String TENANT_NAME = "tenant";

    public TenantCreateException(String directoryPath)
    {
        super(MESSAGE_KEY);
        addParameter(DIRECTORY, directoryPath);
    }

    /**
     * The caller picks both the key and the parameter name, for example MESSAGE_KEY_INVALID_TENANT
     * with TENANT_NAME; the tenant id is stored under whichever name is passed.
     */
    public TenantCreateException(String tenantId, String messageKey, String parameter)
    {
        super(messageKey);
        addParameter(parameter, tenantId);
    }
}
