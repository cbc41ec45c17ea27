/*
 * Wraps a string-keyed map of IdentityUserInfo entries as a result holder; the map is kept by
 * reference, and a setter can swap it for another.
 */
package com.vmware.vidm.usergroup.model.broker.connector.user;

import java.util.Map;

public class LdapUsersResult {
    private Map<String, IdentityUserInfo> identityUserInfo;

    public LdapUsersResult(final Map<String, IdentityUserInfo> identityUserInfo) {
        this.identityUserInfo = identityUserInfo;
    }

    public Map<String, IdentityUserInfo> getIdentityUserInfo() {
        return identityUserInfo;
    }

    public void setIdentityUserInfo(Map<String, IdentityUserInfo> identityUserInfo) {
        this.identityUserInfo = identityUserInfo;
    }

}
