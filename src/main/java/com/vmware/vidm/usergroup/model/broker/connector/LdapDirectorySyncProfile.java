/*
 * Defines the contract for a directory sync profile: which user and group DNs, filters and
 * mappings are synced, safeguards, nested-group handling, a photo sync schedule and the group DN
 * lists, tied to a config through directoryConfigId. Most values are held as Strings, and no
 * format is set or checked here. Each with method calls its setter and returns the same instance
 * for chaining. Unlike LdapDirectoryConfig, it has no validation annotations and no fill method,
 * so copying a profile means calling each setter.
 */
package com.vmware.vidm.usergroup.model.broker.connector;

import com.vmware.vidm.usergroup.model.Versioned;

import java.util.UUID;

/**
 * Extends only Versioned, not TenantEntity or Serializable as LdapDirectoryConfig does.
 */
public interface LdapDirectorySyncProfile extends Versioned<LdapDirectorySyncProfile> {
    Integer getId();

    void setId(Integer id);

    UUID getUuid();

    void setUuid(UUID uuid);

    /**
     * A Long held alongside the Integer id; neither with method sets the other.
     */
    Long getIdSyncProfile();

    void setIdSyncProfile(Long idSyncProfile);

    String getUserDns();

    void setUserDns(String userDns);

    String getMappedUsers();

    void setMappedUsers(String mappedUsers);

    /**
     * Integer, the same type as LdapDirectoryConfig.getId, which holds the id of the linked
     * config.
     */
    Integer getDirectoryConfigId();

    void setDirectoryConfigId(Integer directoryConfigId);

    /**
     * A free-form String; its structure is not enforced by this contract.
     */
    String getSafeguards();

    void setSafeguards(String safeguards);

    String getGroupDns();

    void setGroupDns(String groupDns);

    String getMappedGroups();

    void setMappedGroups(String mappedGroups);

    String getUserFilters();

    void setUserFilters(String userFilters);

    /**
     * Primitive boolean, so it has no unset state, and its with method also takes a primitive.
     */
    boolean getIncludeNestedGroupsAndMembers();

    void setIncludeNestedGroupsAndMembers(boolean includeNestedGroupsAndMembers);

    String getPhotoSyncSchedule();

    void setPhotoSyncSchedule(String photoSyncSchedule);

    String getGroupNameOnlyGroupDNs();

    void setGroupNameOnlyGroupDNs(String groupNameOnlyGroupDNs);

    String getEntitledGroupsGroupDNs();

    void setEntitledGroupsGroupDNs(String entitledGroupsGroupDNs);

    String getAllGroupsSelectedGroupDns();

    void setAllGroupsSelectedGroupDns(String allGroupsSelectedGroupDns);

    /**
     * Changes this profile and returns it, not a copy.
     */
    default LdapDirectorySyncProfile withId(Integer id){
        setId(id);
        return this;
    }

    default LdapDirectorySyncProfile withUuid(UUID uuid){
        setUuid(uuid);
        return this;
    }

    default LdapDirectorySyncProfile withIdSyncProfile(Long idSyncProfile){
        setIdSyncProfile(idSyncProfile);
        return this;
    }

    default LdapDirectorySyncProfile withUserDns(String userDns){
        setUserDns(userDns);
        return this;
    }

    default LdapDirectorySyncProfile withMappedUsers(String mappedUsers){
        setMappedUsers(mappedUsers);
        return this;
    }

    default LdapDirectorySyncProfile withDirectoryConfigId(Integer directoryConfigId){
        setDirectoryConfigId(directoryConfigId);
        return this;
    }

    default LdapDirectorySyncProfile withSafeguards(String safeguards){
        setSafeguards(safeguards);
        return this;
    }

    default LdapDirectorySyncProfile withGroupDns(String groupDns){
        setGroupDns(groupDns);
        return this;
    }

    default LdapDirectorySyncProfile withMappedGroups(String mappedGroups){
        setMappedGroups(mappedGroups);
        return this;
    }

    default LdapDirectorySyncProfile withUserFilters(String userFilters){
        setUserFilters(userFilters);
        return this;
    }

    default LdapDirectorySyncProfile withIncludeNestedGroupsAndMembers(boolean includeNestedGroupsAndMembers){
        setIncludeNestedGroupsAndMembers(includeNestedGroupsAndMembers);
        return this;
    }

    default LdapDirectorySyncProfile withPhotoSyncSchedule(String photoSyncSchedule){
        setPhotoSyncSchedule(photoSyncSchedule);
        return this;
    }

    default LdapDirectorySyncProfile withGroupNameOnlyGroupDNs(String groupNameOnlyGroupDNs){
        setGroupNameOnlyGroupDNs(groupNameOnlyGroupDNs);
        return this;
    }

    default LdapDirectorySyncProfile withEntitledGroupsGroupDNs(String entitledGroupsGroupDNs){
        setEntitledGroupsGroupDNs(entitledGroupsGroupDNs);
        return this;
    }

    /**
     * Sets the last of the group DN lists; each of these lists is a String whose separator is not
     * set here.
     */
    default LdapDirectorySyncProfile withAllGroupsSelectedGroupDns(String allGroupsSelectedGroupDns){
        setAllGroupsSelectedGroupDns(allGroupsSelectedGroupDns);
        return this;
    }

}
