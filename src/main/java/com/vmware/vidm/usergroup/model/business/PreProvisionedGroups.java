/*
 * Pairs a domain with a list of group names in a mutable bean whose with-methods call the matching
 * setters and return the same instance for chaining. The list is stored by reference, not copied,
 * and both fields are null until set.
 */
package com.vmware.vidm.usergroup.model.business;

import java.util.List;

public class PreProvisionedGroups {

    private String domain;
    private List<String> groups;

    public String getDomain() {
        return domain;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public PreProvisionedGroups withDomain(String domain) {
        setDomain(domain);
        return this;
    }

    public PreProvisionedGroups withGroups(List<String> groups) {
        setGroups(groups);
        return this;
    }
}
