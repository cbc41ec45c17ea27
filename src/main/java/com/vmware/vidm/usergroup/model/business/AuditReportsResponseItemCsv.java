/*
 * Flat, all-string form of an audit report entry for CSV output through Jackson. Each field
 * carries a JsonProperty header name, and JsonPropertyOrder sets the column sequence. The order
 * annotation lists the Java field names rather than the header names, giving the column order
 * Time, Activity, Status, Object Type, Object Name, Service, Message. Values such as the time and
 * the success flag are held as text, so any formatting is done before they are set here.
 */
package com.vmware.vidm.usergroup.model.business;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * CSV representation of a single audit report entry.
 */
@ParametersAreNonnullByDefault
@JsonPropertyOrder({"eventTime","objectAction","success","objectType","objectName","targetSystemName","eventDetails"})
public class AuditReportsResponseItemCsv {

    // Time column. The event time arrives as a ready-made string, so this class does no date
    // conversion.
    @JsonProperty("Time")
    private String eventTime;

    @JsonProperty("Object Type")
    private String objectType;

    @JsonProperty("Object Name")
    private String objectName;

    @JsonProperty("Activity")
    private String objectAction;

    // Service column. It may be null, as the Nullable getter and setter allow.
    @JsonProperty("Service")
    private String targetSystemName;

    // The success flag as text, written under the Status header. Because it is a String, the words
    // for success or failure are chosen by whoever fills this object.
    @JsonProperty("Status")
    private String success;

    @JsonProperty("Message")
    private String eventDetails;

    public String getObjectAction() { return objectAction; }

    public void setObjectAction(String objectAction) { this.objectAction = objectAction; }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public String getObjectName() { return objectName; }

    public void setObjectName(String objectName) { this.objectName = objectName; }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getEventDetails() {
        return eventDetails;
    }

    public void setEventDetails(String eventDetails) {
        this.eventDetails = eventDetails;
    }

    @Nullable
    public String getTargetSystemName() {
        return targetSystemName;
    }

    public void setTargetSystemName(@Nullable String targetSystemName) {
        this.targetSystemName = targetSystemName;
    }

    public AuditReportsResponseItemCsv withEventTime(String eventTime) {
        this.setEventTime(eventTime);
        return this;
    }

    public AuditReportsResponseItemCsv withObjectType(String objectType) {
        this.setObjectType(objectType);
        return this;
    }

    public AuditReportsResponseItemCsv withObjectAction(String objectAction) {
        this.setObjectAction(objectAction);
        return this;
    }

    public AuditReportsResponseItemCsv withObjectName(String objectName) {
        this.setObjectName(objectName);
        return this;
    }

    public AuditReportsResponseItemCsv withTargetSystemName(@Nullable String targetSystemName) {
        this.setTargetSystemName(targetSystemName);
        return this;
    }

    public AuditReportsResponseItemCsv withSuccess(String success) {
        this.setSuccess(success);
        return this;
    }

    public AuditReportsResponseItemCsv withEventDetails(String eventDetails) {
        this.setEventDetails(eventDetails);
        return this;
    }
}
