/*
 * Formattable exception for unauthorized requests. unauthorizedAccess supplies the standard key,
 * while the public constructor lets callers pass any other key.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class UnauthorizedRequestException extends FormattableRuntimeException {
    public static final String MESSAGE_UNAUTHORIZED_REQUEST = "oauth2.client.unauthorized";

    public UnauthorizedRequestException(String message) {
        super(message);
    }

    public static UnauthorizedRequestException unauthorizedAccess() {
        return new UnauthorizedRequestException(MESSAGE_UNAUTHORIZED_REQUEST);
    }
}
