/*
 * Unchecked exception whose message embeds the id of the missing user.
 */
package com.vmware.vidm.auth.common.user;

public class UserNotFoundException extends RuntimeException {
    public UserNotFoundException(String userId) {
        super("User not found for Id " + userId);
    }
}
