/*
 * Defines an unchecked, formattable exception for access that is not authorized. The factory uses
 * a fixed message key, while the public constructor accepts any key.
 */
package com.vmware.vidm.usergroup.resource.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class UnauthorizedRequestException extends FormattableRuntimeException {
    public static final String MESSAGE_UNAUTHORIZED_REQUEST = "tenantdomains.access.unauthorized";

    public UnauthorizedRequestException(String message) {
        super(message);
    }

    public static UnauthorizedRequestException unauthorizedAccess() {
        return new UnauthorizedRequestException(MESSAGE_UNAUTHORIZED_REQUEST);
    }
}
