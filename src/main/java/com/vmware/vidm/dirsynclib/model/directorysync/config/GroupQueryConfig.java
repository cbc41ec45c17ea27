/*
 * Holds the group-side sync settings: two sets of group identifiers, group attribute mappings, a
 * nested-members flag, a map from distinguished name to group name, and a map of identity group
 * info. Entries in both identifier sets and the keys of the name map are upper-cased when set, so
 * a lookup must upper-case its key to match. The two set setters build new sets. The name-map
 * setter merges into one final map instead of replacing it. The remaining setters store the
 * reference they are given.
 */
package com.vmware.vidm.dirsynclib.model.directorysync.config;

import com.vmware.vidm.usergroup.model.broker.connector.group.LdapIdentityGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A data model class to represent the group configuration properties to be used while performing Directory Sync
 */
public class GroupQueryConfig {
    /**
     * The setter upper-cases every entry, so {"cn=Sales", "CN=SALES"} is stored as the single
     * entry {"CN=SALES"}.
     */
    private Set<String> groupIdentifiersToFetchGroupsOnly = new HashSet<>();
    private Set<String> groupIdentifiersToFetchMembersOnly = new HashSet<>();

    private List<AttributeMapping> groupAttributeMappings = new ArrayList<>();
    private boolean fetchNestedGroupMembers;
    /**
     * Final, so it is only ever added to: entries from earlier setter calls stay unless a later
     * call brings the same upper-cased key.
     */
    private final Map<String, String> distinguishedNameToMappedGroupName = new HashMap<>();
    private Map<String, LdapIdentityGroup> identityGroupInfo = new HashMap<>();

    public Set<String> getGroupIdentifiersToFetchMembersOnly() {
        return this.groupIdentifiersToFetchMembersOnly;
    }
    /**
     * Calling stream() on a null set, or toUpperCase on a null element, throws
     * NullPointerException. Later changes to the passed set do not reach the stored copy.
     */
    public void setGroupIdentifiersToFetchMembersOnly(Set<String> groupIdentifiersToFetchMembersOnly) {
        this.groupIdentifiersToFetchMembersOnly = groupIdentifiersToFetchMembersOnly.stream().map(String::toUpperCase)
                .collect(Collectors.toSet());
    }

    public Set<String> getGroupIdentifiersToFetchGroupsOnly() {
        return this.groupIdentifiersToFetchGroupsOnly;
    }
    /**
     * Same rules as the members-only setter: builds a new upper-cased set and rejects a null set
     * or a null element.
     */
    public void setGroupIdentifiersToFetchGroupsOnly(Set<String> groupIdentifiersToFetchGroupsOnly) {
        this.groupIdentifiersToFetchGroupsOnly = groupIdentifiersToFetchGroupsOnly.stream().map(String::toUpperCase)
                .collect(Collectors.toSet());
    }

    public List<AttributeMapping> getGroupAttributeMappings() {
        return groupAttributeMappings;
    }

    public void setGroupAttributeMappings(List<AttributeMapping> groupAttributeMappings) {
        this.groupAttributeMappings = groupAttributeMappings;
    }

    public boolean fetchNestedGroupMembers() {
        return fetchNestedGroupMembers;
    }

    public void setFetchNestedGroupMembers(boolean fetchNestedGroupMembers) {
        this.fetchNestedGroupMembers = fetchNestedGroupMembers;
    }

    public Map<String, String> getDistinguishedNameToMappedGroupName() {
        return distinguishedNameToMappedGroupName;
    }

    /**
     * Two input keys that differ only in case, such as "cn=a" and "CN=A", map to one stored key,
     * and the value visited last by forEach wins.
     */
    public void setDistinguishedNameToMappedGroupName(Map<String, String> distinguishedNameToMappedGroupName) {
        // Distinguished names are stored in upper case so that lookups ignore case.
        distinguishedNameToMappedGroupName.forEach((key, val) ->
                this.distinguishedNameToMappedGroupName.put(key.toUpperCase(), val));
    }

    public Map<String, LdapIdentityGroup> getIdentityGroupInfo() {
        return identityGroupInfo;
    }
    public void setIdentityGroupInfo(Map<String, LdapIdentityGroup> identityGroupInfo) {
        this.identityGroupInfo = identityGroupInfo;
    }
    /**
     * Attribute mappings, the nested flag and the name map are left out of the text.
     */
    @Override
    public String toString() {
        return "GroupQueryConfig{" +
               "groupIdentifiersToFetchGroupsOnly=" + groupIdentifiersToFetchGroupsOnly +
               ", groupIdentifiersToFetchMembersOnly=" + groupIdentifiersToFetchMembersOnly +
               ", identityGroupInfo=" + identityGroupInfo +
               '}';
    }
}
