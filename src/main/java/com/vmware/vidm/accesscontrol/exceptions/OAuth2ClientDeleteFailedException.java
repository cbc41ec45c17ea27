/*
 * Formattable exception for a failed OAuth2 client deletion. Its key constant is private, so
 * outside code gets that key only through the factory. The public constructor passes any other
 * string through as the key.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class OAuth2ClientDeleteFailedException extends FormattableRuntimeException {

    private static final String MESSAGE_FAILED_TO_DELETION_OAUTH2_CLIENT = "oauth2.client.delete.failed";

    public OAuth2ClientDeleteFailedException(String message) {
        super(message);
    }

    public static OAuth2ClientDeleteFailedException clientDeletionFailed() {
        return new OAuth2ClientDeleteFailedException(MESSAGE_FAILED_TO_DELETION_OAUTH2_CLIENT);
    }
}
