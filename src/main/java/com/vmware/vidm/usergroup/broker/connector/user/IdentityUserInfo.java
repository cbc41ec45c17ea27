/*
 * Holds one page of directory users together with a total count, as a serializable bean checked by
 * Bean Validation. The users list must be non-empty, and the type-use @Valid on the getter's
 * element type cascades validation into each LdapUserData entry.
 */
package com.vmware.vidm.usergroup.broker.connector.user;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.io.Serializable;
import java.util.List;

/**
 * This class represents the users and the number of total users from an identity provider.
 *
 */
public class IdentityUserInfo implements Serializable {

    public static final String KEY_USERS_IDENTITY_INFO_REQUIRED = "users.identity.info.required";

    @NotEmpty(message = KEY_USERS_IDENTITY_INFO_REQUIRED)
    @Schema(description = "List of Ldap users in the base DN")
    private List<LdapUserData> users;

    /**
     * Set independently of users, so it can differ from users.size(); nothing here keeps the two
     * in step.
     */
    @Schema(description = "Num of total users in the base DN")
    private int numTotal;

    public List<@Valid LdapUserData> getUsers() {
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
}
