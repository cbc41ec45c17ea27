/*
 * Describes one member of a group. The inherited internal ids locate the group and the member,
 * while the UUID, name and display name describe the member itself.
 */
package com.vmware.vidm.usergroup.model;

import java.util.Optional;
import java.util.UUID;

public class GroupMember extends Membership<GroupMember> {

    private UUID memberId;

    private String memberName;

    private String memberDisplayName;

    public GroupMember() {
    }

    /**
     * Takes the group id first but passes the member id first to the base constructor, whose order
     * is member then group, so each value still lands in its own field.
     */
    public GroupMember(Long groupInternalId,
                       UUID memberId,
                       Long memberInternalId,
                       String memberName,
                       String memberDisplayName) {
        super(memberInternalId, groupInternalId);
        this.memberId = memberId;
        this.memberName = memberName;
        this.memberDisplayName = memberDisplayName;
    }

    public void setMemberDisplayName(String memberDisplayName) {
        this.memberDisplayName = memberDisplayName;
    }

    /**
     * Wraps the stored value on every call, so a display name that was never set, or was set to
     * null, comes back as an empty Optional rather than null.
     */
    public Optional<String> getMemberDisplayName() {
        return Optional.ofNullable(memberDisplayName);
    }

    public UUID getMemberId() {
        return memberId;
    }

    public void setMemberId(UUID id) {
        this.memberId = id;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public GroupMember withMemberDisplayName(String memberDisplayName) {
        setMemberDisplayName(memberDisplayName);
        return this;
    }

    public GroupMember withMemberId(final UUID memberId) {
        this.memberId = memberId;
        return this;
    }

    public GroupMember withMemberName(final String memberName) {
        this.memberName = memberName;
        return this;
    }
}
