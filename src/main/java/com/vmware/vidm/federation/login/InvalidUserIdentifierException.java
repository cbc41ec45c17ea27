/*
 * Pairs a user-fetch failure with the login context it happened in. The failure is kept both as
 * the exception's cause and as a typed field for handlers.
 */
package com.vmware.vidm.federation.login;

import com.vmware.vidm.auth.common.user.AbstractUserFetchException;
import com.vmware.vidm.federation.login.context.LoginContext;

public class InvalidUserIdentifierException extends RuntimeException {

    /**
     * Both fields are transient, so Java serialization drops them and the getters return null on a
     * deserialized copy.
     */
    private final transient LoginContext loginContext;
    private final transient AbstractUserFetchException userFetchException;

    public InvalidUserIdentifierException(LoginContext loginContext, AbstractUserFetchException e) {
        super(e);
        this.loginContext = loginContext;
        this.userFetchException = e;
    }

    public LoginContext getLoginContext() {
        return loginContext;
    }

    public AbstractUserFetchException getUserFetchException() {
        return userFetchException;
    }
}
