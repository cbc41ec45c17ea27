/*
 * Signals a request with no access token. The constructor is private, so outside this class
 * missingAuthenticationToken is the only way to create one, always with MSG_KEY_MISSING_TOKEN.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class ApiAuthenticationException extends FormattableRuntimeException {

    public static final String MSG_KEY_MISSING_TOKEN =  "missing.access.token";

    private ApiAuthenticationException(String i18nMessageKey) {
        super(i18nMessageKey);
    }

    public static ApiAuthenticationException missingAuthenticationToken(){
        return new ApiAuthenticationException(MSG_KEY_MISSING_TOKEN);
    }
}
