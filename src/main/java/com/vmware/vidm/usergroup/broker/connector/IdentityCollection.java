/*
 * Gathers the groups and users read from a directory, keyed by string, together with three lists
 * of group DNs that decide how each group is synced: all groups selected, name only without
 * membership calculation, or entitled. It can be filled three ways: the no-arg constructor plus
 * setters, the all-fields constructor, or the nested builder. Each way stores the maps and lists
 * it is given by reference, so the caller and the collection share them afterwards. The
 * nested-groups flag defaults to false.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.vmware.vidm.usergroup.broker.connector.group.LdapIdentityGroup;
import com.vmware.vidm.usergroup.broker.connector.user.IdentityUserInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.Builder;

public class IdentityCollection implements Serializable {
    /**
     * Field initializers give a no-arg instance empty mutable containers, so callers can add
     * entries without null checks. The all-fields constructor overwrites them with its arguments,
     * which may be null.
     */
    private boolean includeNestedGroupsAndMembers = false;
    private Map<String, @Valid LdapIdentityGroup> identityGroupInfo = new HashMap<>();
    private Map<String, @Valid IdentityUserInfo> identityUserInfo = new HashMap<>();
    private List<String> allGroupsSelectedGroupDns = new ArrayList<>();
    private List<String> groupNameOnlyGroupDNs = new ArrayList<>();
    private List<String> entitledGroupsGroupDNs = new ArrayList<>();

    public IdentityCollection() {
    }

    /**
     * Assigns each argument directly, with no copy and no null check. A null argument leaves that
     * field null, which the no-arg path never does.
     */
    public IdentityCollection(Map<String, LdapIdentityGroup> identityGroup,
                              Map<String, IdentityUserInfo> identityUser,
                              boolean includeNestedGroupsAndMembers,
                              List<String> allGroupsSelectedGroupDns,
                              List<String> groupNameOnlyGroupDNs,
                              List<String> entitledGroupsGroupDNs) {
        this.identityGroupInfo = identityGroup;
        this.identityUserInfo = identityUser;
        this.includeNestedGroupsAndMembers = includeNestedGroupsAndMembers;
        this.allGroupsSelectedGroupDns = allGroupsSelectedGroupDns;
        this.groupNameOnlyGroupDNs = groupNameOnlyGroupDNs;
        this.entitledGroupsGroupDNs = entitledGroupsGroupDNs;
    }

    @Schema(description = "Information about the groups in the base DN")
    public Map<String, LdapIdentityGroup> getIdentityGroupInfo() {
        return identityGroupInfo;
    }

    public void setIdentityGroupInfo(Map<String, LdapIdentityGroup> identityGroupInfo) {
        this.identityGroupInfo = identityGroupInfo;
    }

    @Schema(description = "Information about the users in the base DN")
    public Map<String, IdentityUserInfo> getIdentityUserInfo() {
        return identityUserInfo;
    }

    public void setIdentityUserInfo(Map<String, IdentityUserInfo> identityUserInfo) {
        this.identityUserInfo = identityUserInfo;
    }

    @Schema(
            description = "Whether nested groups members should be discovered or not using memberOf query. " +
                    "If not provided in the request, the default value is false",
            example = "false")
    public boolean isIncludeNestedGroupsAndMembers() {
        return includeNestedGroupsAndMembers;
    }

    public void setIncludeNestedGroupsAndMembers(boolean includeNestedGroupsAndMembers) {
        this.includeNestedGroupsAndMembers = includeNestedGroupsAndMembers;
    }

    @Schema(
            description = "Group DNs for which all the groups have been selected to sync")
    public List<String> getAllGroupsSelectedGroupDns() {
        return allGroupsSelectedGroupDns;
    }

    public void setAllGroupsSelectedGroupDns(List<String> allGroupsSelectedGroupDns) {
        this.allGroupsSelectedGroupDns = allGroupsSelectedGroupDns;
    }

    @Schema(
            description = "Group DNs where only the group is retrieved without user membership calculation")
    public List<String> getGroupNameOnlyGroupDNs() {
        return groupNameOnlyGroupDNs;
    }

    public void setGroupNameOnlyGroupDNs(List<String> groupNameOnlyGroupDNs) {
        this.groupNameOnlyGroupDNs = groupNameOnlyGroupDNs;
    }

    @Schema(
            description = "Group DNs for the groups which are entitled in vIDM service")
    public List<String> getEntitledGroupsGroupDNs() {
        return entitledGroupsGroupDNs;
    }

    public void setEntitledGroupsGroupDNs(List<String> entitledGroupsGroupDNs) {
        this.entitledGroupsGroupDNs = entitledGroupsGroupDNs;
    }

    /**
     * Maps are merged and lists are replaced: each withIdentityGroup or withIdentityUser call adds
     * entries to the builder's own map, while each list method swaps in the list it is given.
     */
    public static class IdentityCollectionBuilder implements Builder<IdentityCollection> {
        private boolean includeNestedGroupsAndMembers = false;
        /**
         * Final so that repeated putAll calls build up one map. A later call with a key already
         * present overwrites that entry: adding {"cn=a": g1} and then {"cn=a": g2} leaves g2.
         */
        private final Map<String, LdapIdentityGroup> identityGroupInfo = new HashMap<>();
        private final Map<String, IdentityUserInfo> identityUserInfo = new HashMap<>();
        private List<String> allGroupsSelectedGroupDns = new ArrayList<>();
        private List<String> groupNameOnlyGroupDNs = new ArrayList<>();
        private List<String> entitledGroupsGroupDNs = new ArrayList<>();

        /**
         * Private so that instances are made only through aIdentityCollectionBuilder.
         */
        private IdentityCollectionBuilder() {
        }

        public static IdentityCollectionBuilder aIdentityCollectionBuilder() {
            return new IdentityCollectionBuilder();
        }

        public IdentityCollectionBuilder withIdentityGroup(Map<String, LdapIdentityGroup> identityGroup) {
            // HashMap.putAll throws NullPointerException on a null argument, so callers must pass
            // an empty map instead.
            this.identityGroupInfo.putAll(identityGroup);
            return this;
        }

        public IdentityCollectionBuilder withIdentityUser(Map<String, IdentityUserInfo> identityUser) {
            this.identityUserInfo.putAll(identityUser);
            return this;
        }

        public IdentityCollection.IdentityCollectionBuilder withIncludeNestedGroupsAndMembers(boolean includeNestedGroupsAndMembers) {
            this.includeNestedGroupsAndMembers = includeNestedGroupsAndMembers;
            return this;
        }

        /**
         * The last call wins; the list is stored by reference, not appended to.
         */
        public IdentityCollection.IdentityCollectionBuilder withAllGroupsSelectedGroupsDns(List<String> allGroupsSelectedGroupDns) {
            this.allGroupsSelectedGroupDns = allGroupsSelectedGroupDns;
            return this;
        }

        public IdentityCollection.IdentityCollectionBuilder withGroupNameOnlyGroupDNs(List<String> groupNameOnlyGroupDNs) {
            this.groupNameOnlyGroupDNs = groupNameOnlyGroupDNs;
            return this;
        }

        public IdentityCollection.IdentityCollectionBuilder withEntitledGroupsGroupDNs(List<String> entitledGroupsGroupDNs) {
            this.entitledGroupsGroupDNs = entitledGroupsGroupDNs;
            return this;
        }

        @Override
        public IdentityCollection build() {
            return new IdentityCollection(identityGroupInfo,
                    identityUserInfo,
                    includeNestedGroupsAndMembers,
                    allGroupsSelectedGroupDns,
                    groupNameOnlyGroupDNs,
                    entitledGroupsGroupDNs);
        }
    }
}
