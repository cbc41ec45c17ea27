/*
 * Carries a tenant id and whether deletion of that tenant is under way. The flag can be set only
 * through the two-argument constructor; with the one-argument constructor it stays false.
 */
package com.vmware.vidm.usergroup.model;

public class TenantInfo {

    private String tenantId;

    private boolean deletionInProgress;

    public TenantInfo(String tenantId) {
        this.tenantId = tenantId;
    }

    public TenantInfo(String tenantId, boolean deletionInProgress) {
        this.tenantId = tenantId;
        this.deletionInProgress = deletionInProgress;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public boolean getDeletionInProgress() {
        return deletionInProgress;
    }
}
