/*
 * Signals that the login with the given context id needs user information, passing a fixed message
 * to the parent.
 */
package com.vmware.vidm.federation.user;

import com.vmware.vidm.federation.login.AbstractInfoRequiredException;

import java.util.UUID;

public class UserInfoRequiredException extends AbstractInfoRequiredException {

    public UserInfoRequiredException(UUID loginContextId) {
        super(loginContextId, "User information required");
    }

}
