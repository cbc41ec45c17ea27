/*
 * Adds the outbound provisioning fields on top of Audit and appends them to the inherited log
 * line. Builders set them through setters, and collectFields chains to Audit and then DocumentBase
 * so these fields come last in the flattened string.
 */
package com.vmware.vidm.audit.model;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;

/**
 * The record of a change pushed to an outside (target) system by outbound provisioning: the object and action as
 * in {@link Audit}, plus the target system, the resource id there, the run it belongs to and its outcome.
 */
@JsonTypeName("Provisioning")
public class Provisioning extends Audit {

    private String executionId;
    private String targetSystemId;
    private String targetSystemName;
    private String resourceIdInTarget;
    /**
     * A primitive boolean, so a document whose success was never set reads as false, and JSON
     * output always includes it because only nulls are left out.
     */
    private boolean success;
    private String failureMessage;

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    public String getTargetSystemId() {
        return targetSystemId;
    }

    public void setTargetSystemId(String targetSystemId) {
        this.targetSystemId = targetSystemId;
    }

    public String getTargetSystemName() {
        return targetSystemName;
    }

    public void setTargetSystemName(String targetSystemName) {
        this.targetSystemName = targetSystemName;
    }

    public String getResourceIdInTarget() {
        return resourceIdInTarget;
    }

    public void setResourceIdInTarget(String resourceIdInTarget) {
        this.resourceIdInTarget = resourceIdInTarget;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    public void setFailureMessage(String failureMessage) {
        this.failureMessage = failureMessage;
    }

    @Override
    protected void collectFields(final Map<String, Object> fields) {
        // Audit's fields, and through it the base fields, are put first so these follow them.
        super.collectFields(fields);
        fields.put("executionId", executionId);
        fields.put("targetSystemId", targetSystemId);
        fields.put("targetSystemName", targetSystemName);
        fields.put("resourceIdInTarget", resourceIdInTarget);
        // Boxed to a non-null Boolean, so success=false or success=true always appears in the log
        // line.
        fields.put("success", success);
        fields.put("failureMessage", failureMessage);
    }
}
