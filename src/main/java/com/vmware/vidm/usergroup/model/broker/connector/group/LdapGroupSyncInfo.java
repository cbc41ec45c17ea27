/*
 * Bundles string-keyed identity groups with the options for one directory sync: whether nested
 * groups and members are included, the tenant and the directory configuration id. Only the group
 * map comes through the constructor; the other fields are filled by setters.
 */
package com.vmware.vidm.usergroup.model.broker.connector.group;

import java.util.Map;
import java.util.UUID;

public class LdapGroupSyncInfo {
    private Map<String, LdapIdentityGroup> identityGroupInfo;
    /**
     * Primitive boolean, so it is false until set.
     */
    private boolean includeNestedGroupsAndMembers;
    private String tenantId;
    private UUID directoryConfigId;

    /**
     * Stores the given map by reference; a null map is kept as is.
     */
    public LdapGroupSyncInfo(final Map<String, LdapIdentityGroup> identityGroupInfo) {
        this.identityGroupInfo = identityGroupInfo;
    }

    public Map<String, LdapIdentityGroup> getIdentityGroupInfo() {
        return identityGroupInfo;
    }

    public void setIdentityGroupInfo(Map<String, LdapIdentityGroup> identityGroupInfo) {
        this.identityGroupInfo = identityGroupInfo;
    }

    public boolean isIncludeNestedGroupsAndMembers() {
        return includeNestedGroupsAndMembers;
    }

    public void setIncludeNestedGroupsAndMembers(boolean includeNestedGroupsAndMembers) {
        this.includeNestedGroupsAndMembers = includeNestedGroupsAndMembers;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public UUID getDirectoryConfigId() {
        return directoryConfigId;
    }

    public void setDirectoryConfigId(UUID directoryConfigId) {
        this.directoryConfigId = directoryConfigId;
    }

}
