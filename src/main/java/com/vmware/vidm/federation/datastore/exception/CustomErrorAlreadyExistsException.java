/*
 * Defines the exception for creating a custom error whose id is already taken. The factory builds
 * it with the fixed "already exists" key and attaches the offending id under the "customErrorId"
 * parameter.
 */
package com.vmware.vidm.federation.datastore.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class CustomErrorAlreadyExistsException extends FormattableRuntimeException {
    public static final String MSG_KEY_ALREADY_EXISTS = "custom.error.already.exists";

    public static final String PARAM_CUSTOM_ERROR_ID = "customErrorId";

    public CustomErrorAlreadyExistsException(String msgKey) {
        super(msgKey);
    }

    public static CustomErrorAlreadyExistsException withCustomErrorId(String customErrorId) {
        // The downcast succeeds only if addParameter hands back an instance of this class, so the
        // factory relies on it returning the receiver.
        return (CustomErrorAlreadyExistsException) new CustomErrorAlreadyExistsException(
                MSG_KEY_ALREADY_EXISTS).addParameter(PARAM_CUSTOM_ERROR_ID, customErrorId);
    }
}
