/*
 * One domain paired with the group names to pre-provision for it. A validation limit applies to
 * the size of the name list.
 */
package com.vmware.vidm.usergroup.broker;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import java.util.List;

@Schema(description = "Represents a the pre-provisioned user group associated with the identity provider")
public class PreProvisionedGroupsTO {
    private String domain;
    private @Size(max = 1000, message = "pre.provisioned.group.max.size") List<String> groups;

    /**
     * The schema marks the domain read-only, but the setter still lets code assign it.
     */
    @Schema( description = "User provided domain name.", example = "mydomain1.com", accessMode = Schema.AccessMode.READ_ONLY )
    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Schema( description = "User provided list of group names.",
            example = "[ 'group1',  'group2' ]", accessMode = Schema.AccessMode.READ_ONLY )
    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    /**
     * Fluent setters that return this for chaining.
     */
    public PreProvisionedGroupsTO withDomain(String domain) {
        setDomain(domain);
        return this;
    }

    public PreProvisionedGroupsTO withGroups(List<String> groups) {
        setGroups(groups);
        return this;
    }
}
