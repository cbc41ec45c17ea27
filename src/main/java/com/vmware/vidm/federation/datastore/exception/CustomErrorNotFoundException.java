/*
 * Defines the exception for looking up a custom error id that has no entry. The factory pairs the
 * fixed "not found" key with the missing id under the "customErrorId" parameter.
 */
package com.vmware.vidm.federation.datastore.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class CustomErrorNotFoundException extends FormattableRuntimeException {
    public static final String MSG_KEY_NOT_FOUND = "custom.error.not.found";

    public static final String PARAM_CUSTOM_ERROR_ID = "customErrorId";

    public CustomErrorNotFoundException(String msgKey) {
        super(msgKey);
    }

    public static CustomErrorNotFoundException withCustomErrorId(String customErrorId) {
        // The cast succeeds only while addParameter returns this same instance; a different object
        // would raise ClassCastException here.
        return (CustomErrorNotFoundException) new CustomErrorNotFoundException(
                MSG_KEY_NOT_FOUND).addParameter(PARAM_CUSTOM_ERROR_ID, customErrorId);
    }

}
