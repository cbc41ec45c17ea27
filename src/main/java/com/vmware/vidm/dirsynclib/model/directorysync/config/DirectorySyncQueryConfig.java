/*
 * Holds the settings one directory sync run reads: user query settings, group query settings,
 * chosen domain names, safeguards, and base DNs for user and group searches. The nested configs
 * and the domain list start as empty objects, so their getters return non-null values until a
 * setter is passed null. Safeguards and both base DNs start as null. Setters keep the reference
 * they are given, and getters hand back the stored object, so changes made through either side
 * show up in this config.
 */
package com.vmware.vidm.dirsynclib.model.directorysync.config;

import com.vmware.horizon.connector.model.Safeguards;

import java.util.ArrayList;
import java.util.List;

/**
 * A data model class to represent the directory configuration details to perform Directory Sync operations.
 */
public class DirectorySyncQueryConfig {

    /**
     * Starts empty so callers can fill it in place; setUserQueryConfig swaps in a different
     * instance rather than merging.
     */
    private UserQueryConfig userQueryConfig = new UserQueryConfig();
    private GroupQueryConfig groupQueryConfig = new GroupQueryConfig();
    /**
     * The getter returns this same list, so adding names to the returned list changes the config
     * directly.
     */
    private List<String> selectedDomainNames = new ArrayList<>();
    private Safeguards safeguards;

    /**
     * Base DN used for the group searches.
     */
    private String groupSearchBaseDn;


    /**
     * Base DN used for the user searches.
     */
    private String usersSearchBaseDn;

    public UserQueryConfig getUserQueryConfig() {
        return userQueryConfig;
    }

    public void setUserQueryConfig(UserQueryConfig userQueryConfig) {
        this.userQueryConfig = userQueryConfig;
    }

    public GroupQueryConfig getGroupQueryConfig() {
        return groupQueryConfig;
    }

    public void setGroupQueryConfig(GroupQueryConfig groupQueryConfig) {
        this.groupQueryConfig = groupQueryConfig;
    }

    public List<String> getSelectedDomainNames() {
        return selectedDomainNames;
    }

    public void setSelectedDomainNames(List<String> selectedDomainNames) {
        this.selectedDomainNames = selectedDomainNames;
    }

    public Safeguards getSafeguards() {
        return safeguards;
    }

    public void setSafeguards(Safeguards safeguards) {
        this.safeguards = safeguards;
    }




    public String getGroupSearchBaseDn() {
        return groupSearchBaseDn;
    }

    public void setGroupSearchBaseDn(String groupSearchBaseDn) {
        this.groupSearchBaseDn = groupSearchBaseDn;
    }

    public String getUsersSearchBaseDn() {
        return usersSearchBaseDn;
    }

    public void setUsersSearchBaseDn(String usersSearchBaseDn) {
        this.usersSearchBaseDn = usersSearchBaseDn;
    }

    /**
     * Sets the same field as setGroupSearchBaseDn but returns this, so a caller can write new
     * DirectorySyncQueryConfig().withGroupSearchBaseDn(dn) in one expression.
     */
    public DirectorySyncQueryConfig withGroupSearchBaseDn(String groupSearchBaseDn) {
        this.groupSearchBaseDn = groupSearchBaseDn;
        return this;
    }

    /**
     * Safeguards are not part of the text.
     */
    @Override
    public String toString() {
        return "DirectorySyncQueryConfig{" +
               "userQueryConfig=" + userQueryConfig +
               ", groupQueryConfig=" + groupQueryConfig +
               ", selectedDomainNames=" + selectedDomainNames +
               ", groupSearchBaseDn=" + groupSearchBaseDn +
               ", usersSearchBaseDn=" + usersSearchBaseDn +
               '}';
    }
}
