/*
 * Runtime exception used to fail non-API logins, carrying the LoginContext of the failed attempt
 * alongside the original cause.
 */
package com.vmware.vidm.federation.login;

import com.vmware.vidm.federation.login.context.LoginContext;

public class LoginFailedException extends RuntimeException
{
    private final transient LoginContext loginContext;

    public LoginFailedException(LoginContext loginContext, Throwable cause)
    {
        super(cause);
        this.loginContext = loginContext;
    }

    public LoginContext getLoginContext()
    {
        return loginContext;
    }
}
