/*
 * Holds three running totals, users, groups and memberships, for one side; setters overwrite a
 * total and return this for chaining, while add sums another summary into this one field by field.
 */
package com.vmware.vidm.usergroup.model.migration.diff;

import java.util.Objects;

public class EntityCountSummary {
    private int usersCount = 0;
    private int groupsCount = 0;
    private long membershipsCount = 0;

    public EntityCountSummary() {
    }

    /**
     * Sets all three totals at once; the no-argument constructor leaves them at zero.
     */
    public EntityCountSummary(final int usersCount, final int groupsCount, final long membershipsCount) {
        this.usersCount = usersCount;
        this.groupsCount = groupsCount;
        this.membershipsCount = membershipsCount;
    }

    public int getUsersCount() {
        return usersCount;
    }

    public EntityCountSummary setUsersCount(final int usersCount) {
        this.usersCount = usersCount;
        return this;
    }

    public int getGroupsCount() {
        return groupsCount;
    }

    public EntityCountSummary setGroupsCount(final int groupsCount) {
        this.groupsCount = groupsCount;
        return this;
    }

    public long getMembershipsCount() {
        return membershipsCount;
    }

    public EntityCountSummary setMembershipsCount(final long membershipsCount) {
        this.membershipsCount = membershipsCount;
        return this;
    }

    /**
     * Changes this and returns it; that is only read. For example (5 users, 2 groups, 7
     * memberships) plus (3, 1, 4) gives (8, 3, 11); users and groups are int sums and wrap past
     * Integer.MAX_VALUE.
     */
    public EntityCountSummary add(EntityCountSummary that) {
        this.groupsCount += that.groupsCount;
        this.usersCount += that.usersCount;
        this.membershipsCount += that.membershipsCount;
        return this;
    }

    /**
     * Two summaries are equal only when all three totals match and both are exactly this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EntityCountSummary that = (EntityCountSummary) o;
        return usersCount == that.usersCount &&
            groupsCount == that.groupsCount &&
            membershipsCount == that.membershipsCount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(usersCount, groupsCount, membershipsCount);
    }
}
