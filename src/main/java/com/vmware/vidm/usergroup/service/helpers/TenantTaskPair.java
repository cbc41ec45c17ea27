package com.vmware.vidm.usergroup.service.helpers;

/**
 * A tenant with the id of the asynchronous task acting on it; the task id is null when no task was
 * started.
 */
public class TenantTaskPair {

    private String tenantId;
    private String taskId;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public TenantTaskPair withTenantId(String tenantId) {
        setTenantId(tenantId);
        return this;
    }

    public TenantTaskPair withTaskId(String taskId) {
        setTaskId(taskId);
        return this;
    }

    @Override
    public String toString() {
        return "TenantTaskPair{tenantId='" + tenantId + "', taskId='" + taskId + "'}";
    }
}
