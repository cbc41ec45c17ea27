/*
 * Describes one change to a user's membership in a group: an operation, the user, the group and an
 * optional direct flag. The direct flag is serialized as "direct", and because of NON_NULL it is
 * left out of JSON when null. Equality and hash codes combine the SyncAction base state with user,
 * group and the direct flag. Ordering uses only the text forms of user and group.
 */
package com.vmware.vidm.dirsynclib.model.directorysync.differ;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;

import jakarta.validation.constraints.NotNull;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A data model class to represent the User and Group membership information to be synced to IDP
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class MembershipSyncAction extends SyncAction implements Comparable<MembershipSyncAction> {
    private final User user;
    private final Group group;
    /**
     * Stays null when the three-argument constructor is used, so JSON from that form has no
     * "direct" field.
     */
    @JsonProperty("direct")
    private Boolean isDirect = null;

    public MembershipSyncAction(@NotNull Diff.Type operation, @NotNull User user, @NotNull Group group) {
        // The operation is kept in the SyncAction base, which equals and hashCode fold in through
        // appendSuper.
        this.setOperation(operation);
        this.user = user;
        this.group = group;
    }

    public MembershipSyncAction(Diff.Type operation, User user, Group group, Boolean isDirect) {
        this(operation, user, group);
        this.isDirect = isDirect;
    }

    public User getUser() {
        return user;
    }

    public Group getGroup() {
        return group;
    }

    public Boolean getDirect() {
        return isDirect;
    }

    /**
     * Orders by the user's toString, then by the group's toString. Operation and direct flag play
     * no part, so two actions that differ only in these compare as 0.
     */
    @Override
    public int compareTo(MembershipSyncAction o) {
        return new CompareToBuilder()
                .append(user.toString(), o.user.toString())
                .append(group.toString(), o.group.toString())
                .toComparison();
    }

    @Override
    public String toString() {
        // Only CREATE prints as ADD. Every other operation prints as REMOVE, as in "ADD alice to
        // admins" or "REMOVE alice from admins".
        boolean isAdd = getOperation() == Diff.Type.CREATE;
        return (isAdd ? "ADD" : "REMOVE") + " " + user + " " + (isAdd ? "to" : "from") + " " + group;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MembershipSyncAction that = (MembershipSyncAction) o;
        // The base-class result is combined first, so two actions with the same user and group but
        // different operations are not equal.
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(user, that.user)
                .append(group, that.group)
                .append(isDirect, that.isDirect)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(user)
                .append(group)
                .append(isDirect)
                .toHashCode();
    }
}
