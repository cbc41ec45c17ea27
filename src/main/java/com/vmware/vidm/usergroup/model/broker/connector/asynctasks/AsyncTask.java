package com.vmware.vidm.usergroup.model.broker.connector.asynctasks;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;

/**
 * An async task entry.
 */
public interface AsyncTask {

    /**
     * Gets internal id of the task.
     *
     * @return internal id
     */
    Integer getInternalId();

    /**
     * Sets internal id of the task.
     *
     * @param internalId the id that uniquely identifies a task internally
     */
    void setInternalId(Integer internalId);

    /**
     * Gets task identifier.
     *
     * @return task ID
     */
    UUID getTaskId();

    /**
     * Sets the task id.
     *
     * @param taskId task id
     */
    void setTaskId(UUID taskId);

    /**
     * Gets task type.
     *
     * @return task type
     */
    AsyncTaskType getType();

    /**
     * Sets the type of task.
     *
     * @param type task type
     */
    void setType(AsyncTaskType type);

    /**
     * Gets the tenant id.
     *
     * @return tenant id
     */
    String getTenantId();

    /**
     * Sets tenant id.
     *
     * @param tenantId tenant id
     */
    void setTenantId(String tenantId);

    /**
     * Gets id of element (like user, group, client etc.) which we are trying to process.
     *
     * @return object id
     */
    String getObjectId();

    /**
     * Sets object id.
     *
     * @param objectId object id
     */
    void setObjectId(String objectId);

    /**
     * Gets meta information related to the object being processed by task.
     *
     * @return Map meta information
     */
    Map<String, Object> getObjectDetails();

    /**
     * Sets object details.
     * @param objectDetails map object details
     */
    void setObjectDetails(Map<String, Object> objectDetails);

    /**
     * Gets intermediate state of the task - contains information about task's execution needed by later
     * iterations.
     * @return intermediate state object
     */
    Map<String, Object> getIntermediateState();

    /**
     * Sets intermediate state of the task.
     * @param intermediateState intermediate state
     */
    void setIntermediateState(Map<String, Object> intermediateState);

    /**
     * Gets status of task execution.
     *
     * @return status
     *
     */
    AsyncTaskStatus getStatus();

    /**
     * Sets status of async task execution.
     *
     * @param status async task execution status
     */
    void setStatus(AsyncTaskStatus status);

    /**
     * Gets failure count.
     * @return count
     */
    int getFailureCount();

    /**
     * Sets failure count.
     * @param failureCount count
     */
    void setFailureCount(int failureCount);

    /**
     * Gets created date.
     * @return created date
     */
    LocalDateTime getCreatedDate();

    /**
     * Sets created date.
     * @param createdDate created date
     */

    void setCreatedDate(LocalDateTime createdDate);

    /**
     * Gets last modified date.
     * @return last modified date
     */
    LocalDateTime getLastModifiedDate();

    /**
     * Sets last modified date.
     * @param lastModifiedDate last modified date
     */
    void setLastModifiedDate(LocalDateTime lastModifiedDate);

    /**
     * Gets message.
     * @return message
     */
    String getMessage();

    /**
     * Sets the message.
     * @param message message
     */
    void setMessage(String message);

    /**
     * Gets the user id.
     *
     * @return user id
     */

    String getUserId();

    /**
     * Sets the user id.
     *
     * @param userId user id
     */
    void setUserId(String userId);
}
