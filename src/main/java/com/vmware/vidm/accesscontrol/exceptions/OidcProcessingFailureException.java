/*
 * Reports a failed OIDC authentication step under one fixed message key. The no-argument
 * constructor and the static oidcProcessingFailure build identical instances, and neither keeps a
 * cause.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class OidcProcessingFailureException extends FormattableRuntimeException {

    private static final String MESSAGE_FAILED_TO_PROCESS_OIDC_AUTHENTICATION = "oidc.authentication.processing.error";

    public OidcProcessingFailureException() {
        super(MESSAGE_FAILED_TO_PROCESS_OIDC_AUTHENTICATION);
    }

    public static OidcProcessingFailureException oidcProcessingFailure() {
        return new OidcProcessingFailureException();
    }
}
