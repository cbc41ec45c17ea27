/*
 * Holds one shadow user's numeric id, UUID string and user name; SeedOAuth2ClientCreator keys
 * these by user name to match client ids.
 */
package com.vmware.vidm.accesscontrol.bootstrap;

import com.google.common.annotations.VisibleForTesting;

public class ShadowUser {

    private int userId;

    private String userUUid;

    private String userName;

    public ShadowUser(int userId, String userUUid, String userName) {
        this.userId = userId;
        this.userUUid = userUUid;
        this.userName = userName;
    }

    @VisibleForTesting
    ShadowUser() {
    }

    public int getUserId() {
        return userId;
    }

    public String getUserUUid() {
        return userUUid;
    }

    public String getUserName() {
        return userName;
    }

}
