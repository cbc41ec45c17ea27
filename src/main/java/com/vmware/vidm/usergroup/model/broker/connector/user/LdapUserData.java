package com.vmware.vidm.usergroup.model.broker.connector.user;

import java.io.Serializable;

/**
 * Model class for one user found in the directory, with the selection state. Stored as JSON inside
 * the sync profile, under the property names userId, user, userDn, mail, admin and selected.
 */
public class LdapUserData implements Serializable {

    private String userId;
    private String user;
    private String userDn;
    private String mail;
    private boolean isAdmin;
    private boolean isSelected;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUserDn() {
        return userDn;
    }

    public void setUserDn(String userDn) {
        this.userDn = userDn;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public String toString() {
        return "LdapUserData{"
                + "userId='" + userId + '\''
                + ", user='" + user + '\''
                + ", userDn='" + userDn + '\''
                + ", mail='" + mail + '\''
                + ", isAdmin=" + isAdmin
                + ", isSelected=" + isSelected
                + '}';
    }
}
