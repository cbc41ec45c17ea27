/*
 * Wraps the id of an asynchronous task for a response body; the id is written to JSON as task_id
 * rather than taskId.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "TaskIdMedia", description = "Contains the id of the asynchronous task started by the request")
public class TaskIdMedia {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.accesscontrol.broker.asynctaskid+json";
    private String taskId;

    /**
     * Serialized as task_id.
     */
    @JsonProperty("task_id")
    @Schema(description = "Id of the asynchronous task")
    public String getTaskId() {
        return this.taskId;
    }

    public void setTaskId(final String taskId) {
        this.taskId = taskId;
    }

    /**
     * Fluent form of the setter: it changes this instance and returns it, so creation and filling
     * fit in one expression.
     */
    public TaskIdMedia withTaskId(final String taskId) {
        this.setTaskId(taskId);
        return this;
    }
}
