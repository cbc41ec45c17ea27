/*
 * Maps a SCIM group search response: the total count and the groups listed under the JSON key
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
public class ScimGroups {
    private int totalResults;
    private List<ScimUser.ScimUserGroup> groups;

    public int getTotalResults() {
        return totalResults;
    }

    public void setTotalResults(int totalResults) {
        this.totalResults = totalResults;
    }

    /**
     * Binds the JSON key Resources to this list for both reading and writing.
     */
    @JsonProperty("Resources")
    public List<ScimUser.ScimUserGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<ScimUser.ScimUserGroup> groups) {
        this.groups = groups;
    }
    
    public ScimGroups withGroups(List<ScimUser.ScimUserGroup> groups) {
        this.setGroups(groups);
        return this;
    }

    public ScimGroups withTotalResults(int totalResults) {
        this.setTotalResults(totalResults);
        return this;
    }


}
