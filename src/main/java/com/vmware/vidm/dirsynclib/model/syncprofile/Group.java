/*
 * Mutable value holder for a directory group whose equality and hash rest only on
 * uniqueIdForGroup, so sets and maps treat groups with the same id as one.
 */
package com.vmware.vidm.dirsynclib.model.syncprofile;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A group found in a directory configuration, identified by its unique id.
 */
public final class Group {
    //this is a unique identifier for the group, most likely groupDN
    private String groupUniquenessAttribute;
    //unique id of the group
    private String uniqueIdForGroup;
    private String groupName;

    public String getGroupUniquenessAttribute() {
        return groupUniquenessAttribute;
    }

    public void setGroupUniquenessAttribute(String groupUniquenessAttribute) {
        this.groupUniquenessAttribute = groupUniquenessAttribute;
    }

    public String getUniqueIdForGroup() {
        return uniqueIdForGroup;
    }

    public void setUniqueIdForGroup(String uniqueIdForGroup) {
        this.uniqueIdForGroup = uniqueIdForGroup;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Stores the DN in groupUniquenessAttribute; no separate DN field exists.
     */
    public Group withGroupDN(final String groupDN) {
        this.setGroupUniquenessAttribute(groupDN);
        return this;
    }

    /**
     * Stores the object UUID in uniqueIdForGroup, the field equals and hashCode use.
     */
    public Group withGroupObjectUuid(final String groupObjectUuid) {
        this.setUniqueIdForGroup(groupObjectUuid);
        return this;
    }

    /**
     * Sets the group name and returns this for chaining.
     */
    public Group withGroupName (final String suggestedGroupName) {
        this.setGroupName(suggestedGroupName);
        return this;
    }

    /**
     * Compares only uniqueIdForGroup: groups with equal ids but different names or DNs are equal,
     * and two groups with null ids are equal too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Group group = (Group) o;

        return new EqualsBuilder()
                .append(uniqueIdForGroup, group.uniqueIdForGroup)
                .isEquals();
    }

    /**
     * Hashes the same single field as equals, using 17 as the seed and 37 as the multiplier,
     * keeping the two methods consistent.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(uniqueIdForGroup)
                .toHashCode();
    }
}
