/*
 * Formattable exception that always uses the OIDC_APP_USER_NOT_ENTITLED key. It can be built with
 * or without a wrapped cause.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class SubscriptionNotFoundException extends FormattableRuntimeException {

    public  static final String OIDC_APP_USER_NOT_ENTITLED = "oidc.app.user.not.entitled";

    public SubscriptionNotFoundException() {
        super(OIDC_APP_USER_NOT_ENTITLED);
    }

    public SubscriptionNotFoundException(Throwable t) {
        super(OIDC_APP_USER_NOT_ENTITLED, t);
    }

}
