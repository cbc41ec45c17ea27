/*
 * Mutable holder for one audit report entry: when it happened, the kind of object acted on, its
 * name, the action, an optional target system, whether it succeeded and a free-text detail. Each
 * with-method calls the matching setter and returns this, so an entry can be built in one chained
 * expression. No field is checked or given a default, so anything never set stays null.
 */
package com.vmware.vidm.usergroup.model.business;

import jakarta.annotation.Nullable;

import java.time.LocalDateTime;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Data model object for a single entry of an audit report.
 */
@ParametersAreNonnullByDefault
public class AuditReportsResponseItem {

    /**
     * LocalDateTime carries no zone or offset, so the instant it stands for depends on the clock
     * the creator used.
     */
    private LocalDateTime eventTime;
    private String objectType;
    private String objectName;
    private String objectAction;
    private String targetSystemName;
    /**
     * Boxed Boolean, so besides true and false it is null when the outcome was never set.
     */
    private Boolean success;
    private String eventDetails;

    public LocalDateTime getEventTime() {
        return eventTime;
    }

    public void setEventTime(LocalDateTime eventTime) {
        this.eventTime = eventTime;
    }

    public String getObjectAction() { return objectAction; }

    public void setObjectAction(String objectAction) { this.objectAction = objectAction; }

    public String getObjectType() { return objectType; }

    public void setObjectType(String objectType) { this.objectType = objectType; }

    public String getObjectName() { return objectName; }

    public void setObjectName(String objectName) { this.objectName = objectName; }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    /**
     * The only getter here marked Nullable; an entry may have no target system name.
     */
    @Nullable
    public String getTargetSystemName() {
        return targetSystemName;
    }

    public void setTargetSystemName(@Nullable String targetSystemName) {
        this.targetSystemName = targetSystemName;
    }

    public String getEventDetails() {
        return eventDetails;
    }

    public void setEventDetails(String eventDetails) {
        this.eventDetails = eventDetails;
    }

    public AuditReportsResponseItem withEventTime(LocalDateTime eventTime) {
        this.setEventTime(eventTime);
        return this;
    }

    public AuditReportsResponseItem withObjectType(String objectType) {
        this.setObjectType(objectType);
        return this;
    }
    public AuditReportsResponseItem withObjectName(String objectName) {
        this.setObjectName(objectName);
        return this;
    }
    public AuditReportsResponseItem withObjectAction(String objectAction) {
        this.setObjectAction(objectAction);
        return this;
    }

    /**
     * Accepts null, like the setter it delegates to.
     */
    public AuditReportsResponseItem withTargetSystemName(@Nullable String targetSystemName) {
        this.setTargetSystemName(targetSystemName);
        return this;
    }

    public AuditReportsResponseItem withSuccess(Boolean success) {
        this.setSuccess(success);
        return this;
    }

    public AuditReportsResponseItem withEventDetails(String eventDetails) {
        this.setEventDetails(eventDetails);
        return this;
    }
}
