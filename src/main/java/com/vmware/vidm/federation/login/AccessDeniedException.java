/*
 * Signals a denied login, carrying the deny reason code, the login context it was decided for and
 * an optional custom error to show; the message and isAuthenticationForced both read the
 * force-auth flag from that context.
 */
package com.vmware.vidm.federation.login;

import com.vmware.vidm.federation.datastore.model.CustomError;
import com.vmware.vidm.federation.login.context.DenyReasonCode;
import com.vmware.vidm.federation.login.context.LoginContext;

import java.util.Optional;

public class AccessDeniedException extends RuntimeException {
    private final DenyReasonCode denyReasonCode;
    private final transient LoginContext loginContext;
    private transient Optional<CustomError> customError = Optional.empty();

    public AccessDeniedException(DenyReasonCode denyReasonCode, LoginContext loginContext) {
        // The context is dereferenced while building the message, so a null login context makes
        // the constructor itself throw a NullPointerException.
        super("Access denied with reason code: " + denyReasonCode + ", isAuthenticationForced: " + loginContext.isForceAuth());
        this.denyReasonCode = denyReasonCode;
        this.loginContext = loginContext;
    }

    public DenyReasonCode getDenyReasonCode() {
        return denyReasonCode;
    }

    public LoginContext getLoginContext() {
        return loginContext;
    }

    public boolean isAuthenticationForced() {
        return loginContext.isForceAuth();
    }

    public Optional<CustomError> getCustomError() {
        return customError;
    }

    /**
     * Replaces the custom error and returns this same exception, so it can be chained straight
     * into a throw.
     */
    public AccessDeniedException withCustomError(Optional<CustomError> customError) {
        this.customError = customError;
        return this;
    }
}
