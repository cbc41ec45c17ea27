/*
 * LDAP group entry whose member list is kept both in a field and in the inherited member
 * attribute. Its canonical form is a Group built from its attributes and external id. memberOf and
 * primaryGroupToken are fields only, so they do not pass into that Group.
 */
package com.vmware.vidm.dirsynclib.datastore.model.ldap;

import java.util.HashSet;
import java.util.Set;

/**
 * LDAP object that represents a group.
 *
 */

public final class LdapGroup extends LdapObject{
    public static final String TYPE = "GROUP";
    public static final String DISTINGUISHED_NAME = "distinguishedName";

    private Set<String> member = new HashSet<String>();
    private Set<String> memberOf = new HashSet<String>();

    private String primaryGroupToken;

    @Override
    public LdapGroup clone(){
        // The inherited clone leaves the copy with an empty attribute map. Setting a fresh member
        // set refills the member attribute, while memberOf stays shared with the original.
        LdapGroup clone = (LdapGroup) super.clone();
        clone.setMember(new HashSet<String>(this.getMember()));
        return clone;
    }

    public Set<String> getMember() {
        return member;
    }

    public void setMember(Set<String> member) {
        this.member = member;
        // Stores the same set instance in the attribute map, or removes the attribute when the set
        // is empty.
        setAttribute(LdapObject.DefaultFields.member.name(), member);
    }

    public Set<String> getMemberOf() {
        return memberOf;
    }

    public void setMemberOf(Set<String> memberOf) {
        this.memberOf = memberOf;
    }

    public String getPrimaryGroupToken(){
        return primaryGroupToken;
    }

    public void setPrimaryGroupToken(String primaryGroupToken) {
        this.primaryGroupToken = primaryGroupToken;
    }

    @Override
    public String getType(){
        return TYPE;
    }

    /**
     * Prefers an element of the distinguishedName attribute and falls back to the field when the
     * attribute is absent or that element is null.
     */
    public String getGroupDn() {
        return getAttribute(LdapGroup.DISTINGUISHED_NAME).isEmpty()
                || getAttribute(LdapGroup.DISTINGUISHED_NAME).toArray()[0] == null ?
                this.getDistinguishedName() :
                (String) getAttribute(LdapGroup.DISTINGUISHED_NAME).toArray()[0];
    }

    @Override
    public Group getCanonicalForm() {
        return new Group(this);
    }

    public static enum DefaultFields {
        primaryGroupToken, groupName, mail, memberOf;
    }


}
