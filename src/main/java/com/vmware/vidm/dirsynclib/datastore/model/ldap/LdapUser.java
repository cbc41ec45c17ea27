/*
 * Holds a user entry from LDAP: the groups it is a member of, its primary group ID and an optional
 * image, on top of the state it inherits from LdapObject. getCanonicalForm wraps the entry in a
 * User, and clone gives the copy its own memberOf set.
 */
package com.vmware.vidm.dirsynclib.datastore.model.ldap;

import java.util.HashSet;
import java.util.Set;

/**
 * Representation of a user object coming in from LDAP.
 */
public final class LdapUser extends LdapObject {

    public static final String TYPE = "USER";

    private Set<String> memberOf;
    private String primaryGroupID;
    private Image userImage;

    /**
     * memberOf starts as an empty set, so getMemberOf returns a set until setMemberOf is given
     * null.
     */
    public LdapUser() {
        this.memberOf = new HashSet<>();
    }

    @Override
    public LdapUser clone() {
        // The memberOf set is replaced with a new HashSet, so adding groups to the clone leaves
        // this user's set unchanged. A null memberOf makes the HashSet constructor throw.
        LdapUser clone =  (LdapUser) super.clone();
        clone.setMemberOf(new HashSet<String>(this.getMemberOf()));
        return clone;
    }

    public Set<String> getMemberOf() {
        return this.memberOf;
    }

    public void setMemberOf(Set<String> memberOf) {
        this.memberOf = memberOf;
    }

    public String getPrimaryGroupID() {
        return primaryGroupID;
    }

    public void setPrimaryGroupID(String primaryGroupID) {
        this.primaryGroupID = primaryGroupID;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public User getCanonicalForm() {
        // Passes this entry to User's CanonicalObject constructor, which copies its state into the
        // canonical user.
        return new User(this);
    }

    public Image getUserImage()
    {
        return this.userImage;

    }

    public void setUserImage(Image image)
    {
        this.userImage = image;
    }

    public enum DefaultFields
    {
        primaryGroupID, mail, givenName, sAMAccountName, userPrincipalName, userAccountControl, memberOf, sn
        }

}
