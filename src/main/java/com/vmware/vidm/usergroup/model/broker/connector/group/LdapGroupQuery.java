/*
 * Carries the inputs for an LDAP group search: the base DNs to search under, the directory
 * configuration id, a group name, a threshold and the tenant. It is a plain mutable bean with no
 * validation, so every field stays null until its setter runs.
 */
package com.vmware.vidm.usergroup.model.broker.connector.group;

import java.util.List;
import java.util.UUID;

public class LdapGroupQuery {
    private List<String> searchDns;
    private UUID dirConfigId;
    private String groupName;
    /**
     * Boxed Integer, so an unset threshold reads as null rather than zero.
     */
    private Integer thresholdLimit;
    private String tenantId;

    public List<String> getSearchDns() {
        return searchDns;
    }

    public void setSearchDns(List<String> searchDns) {
        // Keeps the caller's list by reference, so later changes to it show through here.
        this.searchDns = searchDns;
    }

    public UUID getDirConfigId() {
        return dirConfigId;
    }

    public void setDirConfigId(UUID dirConfigId) {
        this.dirConfigId = dirConfigId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Integer getThresholdLimit() {
        return thresholdLimit;
    }

    public void setThresholdLimit(Integer thresholdLimit) {
        this.thresholdLimit = thresholdLimit;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

}
