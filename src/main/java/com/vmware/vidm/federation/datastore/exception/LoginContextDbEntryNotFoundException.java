/*
 * Defines the exception for a login context id with no stored entry. The factory uses the fixed
 * "not found" key and records the id under "loginContextId".
 */
package com.vmware.vidm.federation.datastore.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LoginContextDbEntryNotFoundException extends FormattableRuntimeException {
    public static final String MSG_KEY_NOT_FOUND = "login.context.not.found";
    public static final String PARAM_LOGIN_CONTEXT_ID = "loginContextId";

    public LoginContextDbEntryNotFoundException(String msgKey) {
        super(msgKey);
    }

    public static LoginContextDbEntryNotFoundException withLoginContextId(String loginContextId) {
        // The cast requires addParameter to return this same LoginContextDbEntryNotFoundException
        // instance.
        return (LoginContextDbEntryNotFoundException) new LoginContextDbEntryNotFoundException(
                MSG_KEY_NOT_FOUND).addParameter(PARAM_LOGIN_CONTEXT_ID, loginContextId);
    }
}
