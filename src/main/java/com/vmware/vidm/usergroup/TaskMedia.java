/*
 * Holds the state of one asynchronous task: its type, tenant and target object, free-form detail
 * and intermediate-state maps, status, failure count, timestamps, last message and starting user.
 * The two nested enums limit the type and status values. Unknown JSON properties are ignored. No
 * setter validates anything, so status changes and the failure count are kept only by whatever
 * code fills the object.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * State of one asynchronous task, such as a directory or tenant deletion.
 */
@Schema(name = "TaskMedia", description = "Represents an asynchronous task")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskMedia {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.task+json";

    /**
     * Jackson binds enum constants by name, so renaming a constant changes the JSON value it reads
     * and writes.
     */
    public enum TaskType {
        DELETE_DIRECTORY,
        DELETE_TENANT,
        DELETE_TENANT_RESOURCES,
        DELETE_API_CLIENTS,
        DELETE_EMERGENCY_CLIENTS,
        DELETE_API_TOKENS
    }

    /**
     * Nothing here orders these statuses. setStatus accepts any value at any time, so, for
     * example, COMPLETED_SUCCESS can be set straight from NOT_STARTED.
     */
    public enum TaskStatus {
        NOT_STARTED,
        RUNNING,
        FAILED,
        COMPLETED_SUCCESS,
        COMPLETED_FAILURE
    }

    private String taskId;
    private TaskType type;
    private String tenantId;
    private String objectId;
    /**
     * Values are typed Object, so nested JSON objects and arrays come back as generic maps and
     * lists, not as typed media.
     */
    private Map<String, Object> objectDetails;
    private Map<String, Object> intermediateState;
    private TaskStatus status;
    /**
     * This defaults to 0 when absent. Nothing here increments it or caps it.
     */
    private int failureCount;
    /**
     * LocalDateTime carries no zone. The schema calls these UTC, which holds only if whoever sets
     * them uses UTC.
     */
    private LocalDateTime createdDate;
    private LocalDateTime lastModifiedDate;
    /**
     * This holds free text and may stay null when no failure has occurred.
     */
    private String message;
    private String userId;

    @Schema(description = "Id of the task", example = "f4d49163-1cb3-4a8b-b966-3528c7470972")
    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    @Schema(description = "Type of the task", example = "DELETE_DIRECTORY")
    public TaskType getType() {
        return type;
    }

    public void setType(TaskType type) {
        this.type = type;
    }

    @Schema(description = "Tenant the task runs for")
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Schema(description = "Id of the object the task acts on")
    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    @Schema(description = "Details of the object the task acts on")
    public Map<String, Object> getObjectDetails() {
        return objectDetails;
    }

    public void setObjectDetails(Map<String, Object> objectDetails) {
        this.objectDetails = objectDetails;
    }

    @Schema(description = "State saved by the task between its steps")
    public Map<String, Object> getIntermediateState() {
        return intermediateState;
    }

    public void setIntermediateState(Map<String, Object> intermediateState) {
        this.intermediateState = intermediateState;
    }

    @Schema(description = "Status of the task", example = "RUNNING")
    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    @Schema(description = "Number of failed attempts of the task")
    public int getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }

    @Schema(description = "Creation time, ISO Date formatted UTC time", example = "2004-07-25T06:18:20.521")
    public LocalDateTime getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    @Schema(description = "Last modification time, ISO Date formatted UTC time", example = "2004-07-25T06:18:20.521")
    public LocalDateTime getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(LocalDateTime lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    @Schema(description = "Message of the last failure, if any")
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Schema(description = "Id of the user who started the task")
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
