/*
 * User-fetch failure carrying no message, cause or identifier input.
 */
package com.vmware.vidm.auth.common.user;

public class NoMatchingUserFoundException extends AbstractUserFetchException {
    public NoMatchingUserFoundException() {
        super();
    }
}
