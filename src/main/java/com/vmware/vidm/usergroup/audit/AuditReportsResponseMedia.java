package com.vmware.vidm.usergroup.audit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

/**
 * Represents the response for an AuditReport.
 */
@Schema(name = "AuditReportsResponseMedia", description = "Represents an audit report response")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuditReportsResponseMedia extends AbstractMediaType {
    /**
     * The fields mirror the request filters, but here objectType uses the export form, for example
     * "User" rather than "USER".
     */
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.audit.reports.response+json";
    /**
     * Time when the audit occurred. (ISO Date formatted)
     */
    private LocalDateTime eventTime;

    /**
     * Represents type of object. (like Group or User)
     */
    private String objectType;
    
    /**
     * Name of the object.
     */
    private String objectName;

    /**
     * Action that was performed.
     */
    private String objectAction;

    /**
     * Represent the name of the targetSystem/service in which the event occurred, like
     * Access
     */
    private String targetSystemName;

    /**
     * Denotes the success of the event
     */
    private Boolean success;

    /**
     * Details of the audit record
     */
    private String eventDetails;

    /**
     * Time when the audit occurred. (ISO Date formatted)
     */
    @Schema(description = "Event time is ISO Date formatted UTC time", example = "2004-08-25T06:18:20.521")
    public LocalDateTime getEventTime() {
        return eventTime;
    }

    /**
     * Represents type of object. (like Group or User)
     */
    @Schema(description = "Object type", example = "User")
    public String getObjectType() {
        return objectType;
    }

    @Schema(description = "The target system name", example = "Access")
    public String getTargetSystemName() {
        return targetSystemName;
    }

    public void setTargetSystemName(String targetSystemName) {
        this.targetSystemName = targetSystemName;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public void setEventTime(LocalDateTime eventTime) {
        this.eventTime = eventTime;
    }

    @Schema(description = "If true means the event is success, if false the event is failure")
    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    /**
     * Name of the object.
     */
    @Schema(description = "Object name", example = "user123")
    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    /**
     * Detail of the event
     */
    @Schema(description = "details of the event", example =
            "{\"baseType\":\"Provisioning\",\"organizationId\":1," +
                    " \"tenantId\":\"JUNIT\", \"actorUserName\":\"PROVISIONING_ACTOR_USER_NAME\", "
                    +
                    "\"values\":null, \"oldValues\":null}")
    public String getEventDetails() {
        return eventDetails;
    }

    public void setEventDetails(String eventDetails) {
        this.eventDetails = eventDetails;
    }

    @Schema(description = "The action performed on the object", example = "CREATE")
    public String getObjectAction() {
        return objectAction;
    }

    public void setObjectAction(String objectAction) {
        this.objectAction = objectAction;
    }
}
