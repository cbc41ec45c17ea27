/*
 * Wraps a string-keyed map of IdentityUserInfo entries as a result holder; the constructor keeps
 * the map by reference and a setter can replace it.
 */
package com.vmware.vidm.usergroup.model.broker.connector.user;

import java.util.Map;

public class LdapUserSyncInfoResult {
    private Map<String, IdentityUserInfo> identityUserInfo;

    public LdapUserSyncInfoResult(final Map<String, IdentityUserInfo> identityUserInfo) {
        this.identityUserInfo = identityUserInfo;
    }

    public Map<String, IdentityUserInfo> getIdentityUserInfo() {
        return identityUserInfo;
    }

    public void setIdentityUserInfo(Map<String, IdentityUserInfo> identityUserInfo) {
        this.identityUserInfo = identityUserInfo;
    }

}
