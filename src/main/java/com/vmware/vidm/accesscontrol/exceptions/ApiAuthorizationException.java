/*
 * Signals insufficient permissions. With the constructor private, insufficientPermissions is the
 * only way to create it outside this class, and it always uses MSG_KEY_INSUFFICIENT_PERMISSIONS.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class ApiAuthorizationException extends FormattableRuntimeException {

    public static final String MSG_KEY_INSUFFICIENT_PERMISSIONS =  "insufficient.permissions";

    private ApiAuthorizationException(String i18nMessageKey) {
        super(i18nMessageKey);
    }

    public static ApiAuthorizationException insufficientPermissions(){
        return new ApiAuthorizationException(MSG_KEY_INSUFFICIENT_PERMISSIONS);
    }
}
