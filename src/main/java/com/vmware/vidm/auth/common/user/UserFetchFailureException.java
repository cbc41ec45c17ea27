/*
 * Wraps the cause when a directory or user lookup fails outright.
 */
package com.vmware.vidm.auth.common.user;

public class UserFetchFailureException extends AbstractUserFetchException {
    public UserFetchFailureException(Throwable throwable) {
        super(throwable);
    }
}
