/*
 * Error for a tenant that could not be deleted; the constructor fixes the message key and stores
 * the directory path under the directory parameter.
 */
package com.vmware.vidm.dirsynclib.exception.tenants;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Exception indicating the tenant could not be deleted
 */
public class TenantDeleteException extends FormattableRuntimeException {
    public static final String MESSAGE_KEY = "dirsynclib.tenant.deletion.failure";
    public static final String DIRECTORY = "directory";

    public TenantDeleteException(String directoryPath)
    {
        super(MESSAGE_KEY);
        addParameter(DIRECTORY, directoryPath);
    }
}
