/*
 * Persists an asynchronous task as one row of UGS_AsyncTasks and exposes it through the AsyncTask
 * interface. The mapping annotations sit on the getters, so JPA reads and writes state through the
 * getter/setter pairs and names columns after properties. The two free-form maps go through
 * StringToObjectMapConverter, and the timestamps go through JpaLocalDateTimeConverter. The with*
 * methods call the matching setter and return this, which lets a task be built in one chained
 * expression before it is saved. Columns marked updatable = false are written on insert only, so
 * their values must be set before the first persist.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.token.datastore.converter.JpaLocalDateTimeConverter;
import com.vmware.vidm.usergroup.datastore.converters.StringToObjectMapConverter;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTask;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskStatus;
import com.vmware.vidm.usergroup.model.broker.connector.asynctasks.AsyncTaskType;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;

/**
 * AsyncTask class with all the properties that represent database model.
 */
@Auditable
@Entity
@Table(name = "\"UGS_AsyncTasks\"")
@SequenceGenerator(name = "idgen",
                   sequenceName = "\"UGS_AsyncTasks_id_seq\"",
                   allocationSize = 51,
                   initialValue = 101)
public class AsyncTaskDb implements AsyncTask
{

    /**
     * Database surrogate key drawn from the class-level idgen sequence, kept separate from the
     * UUID taskId.
     */
    private Integer internalId;
    private UUID taskId;
    private AsyncTaskType type;
    private String tenantId;
    private String objectId = null;
    private AsyncTaskStatus status;
    private Integer failureCount;
    private LocalDateTime createdDate;
    private LocalDateTime modifiedDate;
    private String message;
    private Map<String, Object> objectDetails;
    private Map<String, Object> intermediateState;
    private String userId;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    @Column(updatable = false, nullable = false)
    @SuppressAudit
    public Integer getInternalId()
    {
        return internalId;
    }

    public void setInternalId(Integer id)
    {
        this.internalId = id;
    }

    /**
     * Written only on insert, so a taskId changed after the first persist is not saved.
     */
    @Column(updatable = false)
    public UUID getTaskId()
    {
        return taskId;
    }

    public void setTaskId(UUID uuid)
    {
        this.taskId = uuid;
    }

    /**
     * Stored by constant name, so reordering AsyncTaskType does no harm. Renaming a constant,
     * however, leaves existing rows holding a name the enum no longer has.
     */
    @Enumerated(EnumType.STRING)
    public AsyncTaskType getType()
    {
        return type;
    }

    public void setType(AsyncTaskType type)
    {
        this.type = type;
    }

    /**
     * Insert-only like taskId, so an update cannot move a task to another tenant.
     */
    @Column(updatable = false)
    public String getTenantId()
    {
        return tenantId;
    }

    public void setTenantId(String tenantId)
    {
        this.tenantId = tenantId;
    }

    public String getObjectId()
    {
        return objectId;
    }

    public void setObjectId(String objectId)
    {
        this.objectId = objectId;
    }

    /**
     * StringToObjectMapConverter writes the whole map as a single column value, so the map is
     * stored as a unit rather than key by key.
     */
    @Convert(converter = StringToObjectMapConverter.class)
    public Map<String, Object> getObjectDetails()
    {
        return objectDetails;
    }

    public void setObjectDetails(Map<String, Object> objectDetails)
    {
        this.objectDetails = objectDetails;
    }

    /**
     * Uses the same map converter as objectDetails. Unlike the insert-only columns, it can be
     * rewritten on every update.
     */
    @Convert(converter = StringToObjectMapConverter.class)
    public Map<String, Object> getIntermediateState()
    {
        return intermediateState;
    }

    public void setIntermediateState(Map<String, Object> intermediateState)
    {
        this.intermediateState = intermediateState;
    }

    @Enumerated(EnumType.STRING)
    public AsyncTaskStatus getStatus()
    {
        return status;
    }

    public void setStatus(AsyncTaskStatus status)
    {
        this.status = status;
    }

    /**
     * Unboxes the Integer field, so this throws NullPointerException if no count has been set yet.
     */
    public int getFailureCount()
    {
        return failureCount;
    }

    public void setFailureCount(int failureCount)
    {
        this.failureCount = failureCount;
    }

    /**
     * Insert-only, so later updates cannot overwrite the creation time.
     */
    @Convert(converter = JpaLocalDateTimeConverter.class)
    @Column(updatable = false)
    public LocalDateTime getCreatedDate()
    {
        return createdDate;
    }

    public void setCreatedDate(LocalDateTime createdDate)
    {
        this.createdDate = createdDate;
    }

    /**
     * Under property access the column takes its name from the lastModifiedDate property, not from
     * the modifiedDate field.
     */
    @Convert(converter = JpaLocalDateTimeConverter.class)
    public LocalDateTime getLastModifiedDate()
    {
        return modifiedDate;
    }

    public void setLastModifiedDate(LocalDateTime modifiedDate)
    {
        this.modifiedDate = modifiedDate;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * Insert-only, like tenantId.
     */
    @Column(updatable = false)
    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    /**
     * Each with* method delegates to its setter, so a subclass override of a setter applies here
     * too. It then returns this for chaining, e.g. new
     * AsyncTaskDb().withTaskId(id).withStatus(status).
     */
    public AsyncTaskDb withTaskId(UUID taskId)
    {
        this.setTaskId(taskId);
        return this;
    }

    public AsyncTaskDb withType(AsyncTaskType asyncTaskType)
    {
        this.setType(asyncTaskType);
        return this;
    }

    public AsyncTaskDb withTenantId(String tenantId)
    {
        this.setTenantId(tenantId);
        return this;
    }

    public AsyncTaskDb withObjectId(String objectId)
    {
        this.setObjectId(objectId);
        return this;
    }

    public AsyncTaskDb withStatus(AsyncTaskStatus status)
    {
        this.setStatus(status);
        return this;
    }

    public AsyncTaskDb withFailureCount(int failureCount)
    {
        this.setFailureCount(failureCount);
        return this;
    }

    public AsyncTaskDb withCreatedDate(LocalDateTime createdDate)
    {
        this.setCreatedDate(createdDate);
        return this;
    }

    public AsyncTaskDb withLastModifiedDate(LocalDateTime lastModifiedDate)
    {
        this.setLastModifiedDate(lastModifiedDate);
        return this;
    }

    public AsyncTaskDb withMessage(String message)
    {
        this.setMessage(message);
        return this;
    }

    public AsyncTaskDb withObjectDetails(Map<String,Object> objectDetails)
    {
        this.setObjectDetails(objectDetails);
        return this;
    }

    public AsyncTaskDb withIntermediateState(Map<String,Object> intermediateState)
    {
        this.setIntermediateState(intermediateState);
        return this;
    }

    public AsyncTaskDb withUserId(String userId)
    {
        this.setUserId(userId);
        return this;
    }

    /**
     * Prints every field, including the full map contents and the message. The timestamp is
     * labelled modifiedDate after the field, not the property.
     */
    @Override
    public String toString()
    {
        return "AsyncTaskDb{"
                + "internalId=" + internalId
                + ", taskId=" + taskId
                + ", type=" + type
                + ", tenantId='" + tenantId + '\''
                + ", objectId='" + objectId + '\''
                + ", status=" + status
                + ", failureCount=" + failureCount
                + ", createdDate=" + createdDate
                + ", modifiedDate=" + modifiedDate
                + ", message='" + message + '\''
                + ", objectDetails=" + objectDetails
                + ", intermediateState=" + intermediateState
                + ", userId='" + userId + '\''
                + '}';
    }

}
