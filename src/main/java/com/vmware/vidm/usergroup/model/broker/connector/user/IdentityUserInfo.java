/*
 * Holds a list of users along with a separate total count. The count is set independently of the
 * list, so it can differ from users.size(); the list-only constructor leaves it at 0.
 */
package com.vmware.vidm.usergroup.model.broker.connector.user;

import java.util.List;

public class IdentityUserInfo {
    private List<LdapUserData> users;
    /**
     * Primitive int, so it reads 0 when never set.
     */
    private int numTotal;

    public IdentityUserInfo() {}

    public IdentityUserInfo(List<LdapUserData> users, int numTotal) {
        this.users = users;
        this.numTotal = numTotal;
    }

    public IdentityUserInfo(final List<LdapUserData> users) {
        this.users = users;
    }

    public List<LdapUserData> getUsers() {
        return users;
    }

    public void setUsers(List<LdapUserData> users) {
        this.users = users;
    }

    public int getNumTotal() {
        return numTotal;
    }

    public void setNumTotal(int numTotal) {
        this.numTotal = numTotal;
    }

    @Override
    public String toString() {
        return "IdentityUserInfo{"
                + "users=" + users
                + ", numTotal=" + numTotal
                + '}';
    }

}
