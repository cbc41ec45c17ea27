/*
 * Maps a SCIM user search response: the total count and the users listed under the JSON key
 * Resources. Each field has a getter, a setter and a chaining with-method.
 */
package com.vmware.vidm.accesscontrol.operations.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Unknown JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScimUsers {
    private int totalResults;
    private List<ScimUser> users;

    public int getTotalResults() {
        return totalResults;
    }

    public void setTotalResults(int totalResults) {
        this.totalResults = totalResults;
    }

    /**
     * Binds the JSON key Resources to the user list.
     */
    @JsonProperty("Resources")
    public List<ScimUser> getUsers() {
        return users;
    }

    public void setUsers(List<ScimUser> users) {
        this.users = users;
    }

    public ScimUsers withUsers(List<ScimUser> users) {
        this.setUsers(users);
        return this;
    }

    public ScimUsers withTotalResults(int totalResults) {
        this.setTotalResults(totalResults);
        return this;
    }
}
