/*
 * Describes one group to sync: its DN, an optional display name and the directory configuration,
 * with Jakarta Bean Validation constraints on each and fluent with* setters. The fields are public
 * as well as exposed through accessors, so they can be written directly and bypass the setters.
 * toString reports the DN and, when present, the name.
 */
package com.vmware.vidm.dirsynclib.model.syncprofile;

import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import org.apache.commons.lang3.StringUtils;

public class GroupSyncConfiguration {

    public static final String MSG_GROUP_DN_REQUIRED = "dirsynclib.groupDn.required";
    public static final String MSG_GROUP_NAME_INVALID = "invalid.group.name";
    public static final String MSG_DIRECTORY_CONFIG_REQUIRED = "dirsynclib.directory.config.required";
    /**
     * Allows letters of any script through \p{L}, digits, space and the listed punctuation; the *
     * quantifier also accepts the empty string.
     */
    public static final String GROUP_NAME_PATTERN = "^[\\p{L}0-9\\-_@'()+,.\\/:?` \\^]*$";

    @NotBlank(message = MSG_GROUP_DN_REQUIRED)
    public String groupDn;
    @Size(min = 0, max = 256, message = "invalid.group.name.size")
    @Pattern(regexp = GROUP_NAME_PATTERN, message = MSG_GROUP_NAME_INVALID)
    public String groupName;
    /**
     * Cascades validation into the configuration after the null check.
     */
    @Valid
    @NotNull(message = MSG_DIRECTORY_CONFIG_REQUIRED)
    public AbstractDirectoryConfiguration abstractDirectoryConfiguration;

    public String getGroupDn() {
        return groupDn;
    }

    public void setGroupDn(String groupDn) {
        this.groupDn = groupDn;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public AbstractDirectoryConfiguration getAbstractDirectoryConfiguration() {
        return abstractDirectoryConfiguration;
    }

    public void setAbstractDirectoryConfiguration(AbstractDirectoryConfiguration abstractDirectoryConfiguration) {
        this.abstractDirectoryConfiguration = abstractDirectoryConfiguration;
    }

    public GroupSyncConfiguration withGroupDn(final String groupDn) {
        this.setGroupDn(groupDn);
        return this;
    }

    public GroupSyncConfiguration withGroupName(final String groupName) {
        this.setGroupName(groupName);
        return this;
    }

    /**
     * Each with* method delegates to its setter and returns this.
     */
    public GroupSyncConfiguration withAbstractDirectoryConfiguration(final AbstractDirectoryConfiguration abstractDirectoryConfiguration) {
        this.setAbstractDirectoryConfiguration(abstractDirectoryConfiguration);
        return this;
    }

    /**
     * Omits the name when it is blank and never includes the configuration; e.g. groupDn "cn=a"
     * with name null gives GroupSyncConfiguration{groupDn=cn=a}, while name "Ops" gives
     * GroupSyncConfiguration{groupDn=cn=a, groupName=Ops}.
     */
    @Override
    public String toString() {
        String toReturnString = "GroupSyncConfiguration{groupDn=" + groupDn;
        if (StringUtils.isNotBlank(groupName)) {
            toReturnString += ", groupName=" + groupName;
        }
        toReturnString += "}";
        return toReturnString;
    }
}
