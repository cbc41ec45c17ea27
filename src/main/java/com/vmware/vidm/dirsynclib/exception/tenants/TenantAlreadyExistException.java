package com.vmware.vidm.dirsynclib.exception.tenants;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Exception indicating Tenant Config file is already existing for the tenant
 */
public class TenantAlreadyExistException extends FormattableRuntimeException {
    /**
     * The conflicting path is passed to the message as the "file" parameter.
     */
    public static final String MESSAGE_KEY = "dirsynclib.tenant.already.exist";
    public static final String FILE = "file";

    public TenantAlreadyExistException(String filePath)
    {
        super(MESSAGE_KEY);
        addParameter(FILE, filePath);
    }
}
