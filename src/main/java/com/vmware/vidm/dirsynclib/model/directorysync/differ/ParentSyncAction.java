/*
 * Describes adding or removing a group-in-group link: a group and the parent group it joins or
 * leaves. The constructor accepts only CREATE and DELETE. Ordering uses the text forms of the
 * group and then the parent. Equality and hash codes combine the SyncAction base state with both
 * groups.
 */
package com.vmware.vidm.dirsynclib.model.directorysync.differ;

import com.google.common.base.Preconditions;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;

import jakarta.validation.constraints.NotNull;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This is the data model for 'parent/child' type of group-group relationship.
 **/
public class ParentSyncAction extends SyncAction implements Comparable<ParentSyncAction> {
    private final Group parentGroup;
    private final Group group;

    public ParentSyncAction(@NotNull Diff.Type operation, @NotNull Group group, @NotNull Group parentGroup) {
        // Checked before any field is set. UPDATE, or a null operation, makes checkArgument throw
        // IllegalArgumentException; a null compares false because equals is called on the
        // constants.
        Preconditions.checkArgument(Diff.Type.CREATE.equals(operation) || Diff.Type.DELETE.equals(operation));
        this.setOperation(operation);
        this.parentGroup = parentGroup;
        this.group = group;
    }

    public Group getParentGroup() {
        return parentGroup;
    }

    public Group getGroup() {
        return group;
    }

    @Override
    public int compareTo(ParentSyncAction o) {
        // Sorts by child group text, then by parent text. The operation is not compared.
        return new CompareToBuilder()
                .append(group.toString(), o.group.toString())
                .append(parentGroup.toString(), o.parentGroup.toString())
                .toComparison();
    }

    @Override
    public String toString() {
        boolean isAdd = getOperation() == Diff.Type.CREATE;
        // The parent is printed first, as in "ADD Engineering to QA", where Engineering is the
        // parent group and QA is the group.
        return (isAdd ? "ADD" : "REMOVE") + " " + parentGroup + " " + (isAdd ? "to" : "from") + " " + group;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ParentSyncAction that = (ParentSyncAction) o;
        // Includes the base-class state, so an ADD and a REMOVE for the same pair of groups are
        // not equal.
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(parentGroup, that.parentGroup)
                .append(group, that.group)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(parentGroup)
                .append(group)
                .toHashCode();
    }
}
