/*
 * Holds the three values that identify a group (distinguished name, external id and display name)
 * and gives it value semantics. Two instances are equal exactly when all three fields match, and
 * the hash code is built from the same three fields, so instances can serve as map keys or set
 * members.
 */
package com.vmware.vidm.usergroup.model.migration;

import java.util.Objects;

public class GroupIdentifyingInfo {
    private String distinguishedName;
    private String externalId;
    private String displayName;

    public GroupIdentifyingInfo(String distinguishedName, final String externalId, String displayName) {
        this.distinguishedName = distinguishedName;
        this.externalId = externalId;
        this.displayName = displayName;
    }

    /**
     * The no-argument constructor leaves all three fields null. There are no setters, so such an
     * instance stays all-null, and any two of them compare equal.
     */
    public GroupIdentifyingInfo() {
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getExternalId() {
        return externalId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison means a subclass instance is never equal to a plain
        // GroupIdentifyingInfo, even when every field matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GroupIdentifyingInfo that = (GroupIdentifyingInfo) o;
        // Objects.equals is null-safe and treats two nulls as equal. For example, instances that
        // both have a null externalId but the same DN and display name compare equal.
        return Objects.equals(distinguishedName, that.distinguishedName) &&
               Objects.equals(externalId, that.externalId) &&
               Objects.equals(displayName, that.displayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(distinguishedName, externalId, displayName);
    }
}
