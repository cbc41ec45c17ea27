/*
 * User-fetch failure that keeps the identifier input for which more than one user matched, for
 * callers to report.
 */
package com.vmware.vidm.auth.common.user;

public class MultipleUsersMatchedException extends AbstractUserFetchException {
    private final String userIdentifierInput;

    public MultipleUsersMatchedException(String userIdentifierInput) {
        this.userIdentifierInput = userIdentifierInput;
    }

    public String getUserIdentifierInput() {
        return userIdentifierInput;
    }
}
