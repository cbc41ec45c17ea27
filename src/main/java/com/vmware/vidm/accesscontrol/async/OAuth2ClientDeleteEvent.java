/*
 * Mutable JSON payload of a client delete event. Jackson reads it from a message body through the
 * default constructor and setters, and code can build it with the all-args constructor or the
 * chained with-methods. It carries the entity kind and action the event is about, the ids to
 * delete and the owning tenant.
 */
package com.vmware.vidm.accesscontrol.async;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Unknown JSON fields are skipped on read, so senders adding fields do not break parsing; null
 * fields are left out when written.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class OAuth2ClientDeleteEvent {

    /**
     * Expected message type; the listener treats any message whose type differs as unrecoverable.
     */
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.messaging.client.delete";

    private EventEntityType entityType;
    private EventActionType actionType;
    /**
     * Ids handed as one list to a single client deletion call.
     */
    private List<String> entityIds;
    private String tenantId;

    public EventEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EventEntityType entityType) {
        this.entityType = entityType;
    }

    public EventActionType getActionType() {
        return actionType;
    }

    public void setActionType(EventActionType actionType) {
        this.actionType = actionType;
    }

    public List<String> getEntityIds() {
        return entityIds;
    }

    public void setEntityIds(List<String> entityIds) {
        this.entityIds = entityIds;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public OAuth2ClientDeleteEvent withEntityType(EventEntityType entityType) {
        this.entityType = entityType;
        return this;
    }
    public OAuth2ClientDeleteEvent withAction(EventActionType action) {
        this.actionType = action;
        return this;
    }
    public OAuth2ClientDeleteEvent withEntityIds(List<String> entityId) {
        this.entityIds = entityId;
        return this;
    }
    public OAuth2ClientDeleteEvent withTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    /**
     * An all args constructor of the class OAuth2ClientDeleteEvent
     */
    public OAuth2ClientDeleteEvent(EventEntityType entityType, EventActionType action, List<String> entityIds, String tenantId) {
        this.entityType = entityType;
        this.actionType = action;
        this.entityIds = entityIds;
        this.tenantId = tenantId;
    }

    /**
     * A default constructor of the class OAuth2ClientDeleteEvent
     */
    public OAuth2ClientDeleteEvent() {
    }
}
