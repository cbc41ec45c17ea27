/*
 * Wraps a string-keyed map of identity groups as a result holder; the constructor keeps the map by
 * reference and a setter can replace it.
 */
package com.vmware.vidm.usergroup.model.broker.connector.group;

import java.util.Map;

public class LdapGroupsResult {
    private Map<String, LdapIdentityGroup> identityGroups;

    public LdapGroupsResult(final Map<String, LdapIdentityGroup> identityGroups) {
        this.identityGroups = identityGroups;
    }

    public Map<String, LdapIdentityGroup> getIdentityGroups() {
        return identityGroups;
    }

    public void setIdentityGroups(Map<String, LdapIdentityGroup> identityGroups) {
        this.identityGroups = identityGroups;
    }
}
