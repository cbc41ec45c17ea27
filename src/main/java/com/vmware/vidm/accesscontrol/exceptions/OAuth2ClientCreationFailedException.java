/*
 * Formattable exception for a failed OAuth2 client creation. The factory supplies the public fixed
 * key. The constructor hands whatever string it receives to the superclass as the key, despite the
 * parameter name.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class OAuth2ClientCreationFailedException extends FormattableRuntimeException {

    public static final String MESSAGE_FAILED_TO_CREATE_OAUTH2_CLIENT = "oauth2.client.creation.failed";

    public OAuth2ClientCreationFailedException(String message) {
        super(message);
    }

    public static OAuth2ClientCreationFailedException clientCreationFailed() {
        return new OAuth2ClientCreationFailedException(MESSAGE_FAILED_TO_CREATE_OAUTH2_CLIENT);
    }
}
