/*
 * Signals that an OAuth2 client update failed. clientUpdateFailed supplies the fixed message key,
 * while the public constructor forwards any key it is given to FormattableRuntimeException.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class OAuth2ClientUpdateFailedException extends FormattableRuntimeException {

    private static final String MESSAGE_FAILED_TO_UPDATE_OAUTH2_CLIENT = "oauth2.client.update.failed";
    
    public OAuth2ClientUpdateFailedException(String message) {
        super(message);
    }

    public static OAuth2ClientUpdateFailedException clientUpdateFailed() {
        return new OAuth2ClientUpdateFailedException(MESSAGE_FAILED_TO_UPDATE_OAUTH2_CLIENT);
    }
}
