package com.vmware.vidm.usergroup.model.broker.connector;

import com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup;
import com.vmware.vidm.usergroup.model.broker.connector.user.IdentityUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A mutable holder. Every map and list is handed out as a live reference, so changes made through
 * a getter alter this collection's own state.
 */
public class IdentityCollection {

    /**
     * This is used to decide if we need to include the nested groups and the members of nested groups.
     */
    private boolean includeNestedGroupsAndMembers;

    /**
     * The dictionary of the group information that maps the group DN to the identity group information.
     */
    private Map<String, LdapIdentityGroup> identityGroupInfo = new HashMap<>();

    /**
     * The dictionary of the user information that maps the user unique ID to the identity user information.
     */
    private Map<String, IdentityUserInfo> identityUserInfo = new HashMap<>();

    /**
     * The groups for All Groups selection.
     */
    private List<String> allGroupsSelectedGroupDns = new ArrayList<>();

    /**
     * The dns of the groups for specified group name selection.
     */
    private List<String> groupNameOnlyGroupDNs = new ArrayList<>();

    /**
     * The entitled groups.
     */
    private List<String> entitledGroupsGroupDNs = new ArrayList<>();

    /**
     * Starts with empty maps and lists. A getter can only return null after a setter or the other
     * constructor has stored null.
     */
    public IdentityCollection(){}

    /**
     * Keeps the given maps as they are, without copying. A null argument leaves that field null.
     * The three DN lists still start empty.
     */
    public IdentityCollection(Map<String, LdapIdentityGroup> identityGroupInfo,
                              Map<String, IdentityUserInfo> identityUserInfo) {
        this.identityGroupInfo = identityGroupInfo;
        this.identityUserInfo = identityUserInfo;
    }

    public boolean isIncludeNestedGroupsAndMembers() {
        return includeNestedGroupsAndMembers;
    }

    public void setIncludeNestedGroupsAndMembers(boolean includeNestedGroupsAndMembers) {
        this.includeNestedGroupsAndMembers = includeNestedGroupsAndMembers;
    }

    public Map<String, LdapIdentityGroup> getIdentityGroupInfo() {
        return identityGroupInfo;
    }

    /**
     * Setters replace the stored reference rather than copying its contents.
     */
    public void setIdentityGroupInfo(Map<String, LdapIdentityGroup> identityGroupInfo) {
        this.identityGroupInfo = identityGroupInfo;
    }

    public Map<String, IdentityUserInfo> getIdentityUserInfo() {
        return identityUserInfo;
    }

    public void setIdentityUserInfo(Map<String, IdentityUserInfo> identityUserInfo) {
        this.identityUserInfo = identityUserInfo;
    }

    public List<String> getAllGroupsSelectedGroupDns() {
        return allGroupsSelectedGroupDns;
    }

    public void setAllGroupsSelectedGroupDns(List<String> allGroupsSelectedGroupDns) {
        this.allGroupsSelectedGroupDns = allGroupsSelectedGroupDns;
    }

    public List<String> getGroupNameOnlyGroupDNs() {
        return groupNameOnlyGroupDNs;
    }

    public void setGroupNameOnlyGroupDNs(List<String> groupNameOnlyGroupDNs) {
        this.groupNameOnlyGroupDNs = groupNameOnlyGroupDNs;
    }

    /**
     * The DN collections are Lists, so duplicates and insertion order are kept exactly as given.
     */
    public List<String> getEntitledGroupsGroupDNs() {
        return entitledGroupsGroupDNs;
    }

    public void setEntitledGroupsGroupDNs(List<String> entitledGroupsGroupDNs) {
        this.entitledGroupsGroupDNs = entitledGroupsGroupDNs;
    }
}
