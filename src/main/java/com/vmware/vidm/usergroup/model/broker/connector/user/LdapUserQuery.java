/*
 * Carries the inputs for an LDAP user search: the base DNs to search under, the directory
 * configuration id, a user name, a threshold and the tenant. It is a plain mutable bean with no
 * validation, so every field stays null until its setter runs.
 */
package com.vmware.vidm.usergroup.model.broker.connector.user;

import java.util.List;
import java.util.UUID;

public class LdapUserQuery {
    private List<String> searchDns;
    private UUID dirConfigId;
    private String userName;
    /**
     * Boxed Integer, so an unset threshold reads as null rather than zero.
     */
    private Integer thresholdLimit;
    private String tenantId;

    public List<String> getSearchDns() {
        return searchDns;
    }

    public void setSearchDns(List<String> searchDns) {
        this.searchDns = searchDns;
    }

    public UUID getDirConfigId() {
        return dirConfigId;
    }

    public void setDirConfigId(UUID dirConfigId) {
        this.dirConfigId = dirConfigId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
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
