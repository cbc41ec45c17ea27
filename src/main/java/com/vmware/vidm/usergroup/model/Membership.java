/*
 * Base for records that link a group and a member, each side held as a nullable internal number.
 * Subclasses add descriptive fields and get chainable setters typed through T.
 */
package com.vmware.vidm.usergroup.model;

public abstract class Membership<T extends Membership> {

    protected Long groupInternalId;

    protected Long memberInternalId;

    protected Membership() {
    }

    /**
     * Parameter order is member first, then group, and subclass constructors must pass their
     * values in that order.
     */
    protected Membership(Long memberInternalId, Long groupInternalId) {
        this.memberInternalId = memberInternalId;
        this.groupInternalId = groupInternalId;
    }

    public Long getGroupInternalId() {
        return groupInternalId;
    }

    public void setGroupInternalId(Long groupInternalId) {
        this.groupInternalId = groupInternalId;
    }

    public Long getMemberInternalId() {
        return memberInternalId;
    }

    public void setMemberInternalId(Long memberInternalId) {
        this.memberInternalId = memberInternalId;
    }

    /**
     * The cast to T is unchecked and matches only when a subclass names itself as T, as
     * GroupMember does.
     */
    public T withGroupInternalId(final Long groupInternalId) {
        this.groupInternalId = groupInternalId;
        return (T) this;
    }

    public T withMemberInternalId(final Long memberInternalId) {
        this.memberInternalId = memberInternalId;
        return (T) this;
    }
}
