/*
 * Mutable JSON event naming an entity type, an action, the affected entity UUIDs and a tenant;
 * null fields are left out when written and unknown fields are skipped when read. Each field has a
 * plain setter and a with-method that sets it and returns this, so an event can be built in one
 * chained expression.
 */
package com.vmware.vidm.usergroup.event;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserGroupEvent {

    /**
     * Unlike the media classes, this class does not extend AbstractMediaType and defines no equals
     * or hashCode, so two events compare by identity.
     */
    public final static String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.event+json";

    /**
     * Entity type and action are free strings; nothing here restricts their values.
     */
    private String entityType;
    private String action;
    private Collection<UUID> entityIds;
    private String tenantId;

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Collection<UUID> getEntityIds() {
        return entityIds;
    }

    public void setEntityIds(Collection<UUID> entityIds) {
        this.entityIds = entityIds;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public UserGroupEvent withEntityType(final String entityType) {
        this.entityType = entityType;
        return this;
    }

    public UserGroupEvent withAction(final String action) {
        this.action = action;
        return this;
    }

    /**
     * Stores the passed collection itself, so later changes to it show in the event.
     */
    public UserGroupEvent withEntityIds(final Collection<UUID> entityId) {
        this.entityIds = entityId;
        return this;
    }

    public UserGroupEvent withTenantId(final String tenantId) {
        this.tenantId = tenantId;
        return this;
    }
}
