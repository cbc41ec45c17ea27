/*
 * Base for bulk sync operations, each pairing an HTTP method with an entity. Jackson reads and
 * writes them through fields rather than getters. A "type" property names the subclass, "method"
 * holds the HTTP method and "data" holds the entity. getRequestReferenceData lets subclasses
 * return a reduced form of the entity and returns null here.
 */
package com.vmware.vidm.dirsynclib.model.directorysync.bulk;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.vidm.dirsynclib.gateway.models.SyncableEntity;
import com.vmware.vidm.usergroup.sync.bulk.HttpMethod;

/**
 * The type name picks the subclass on reading, so an object with "type" set to "Group" becomes a
 * GroupSyncRequestOperation.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = UserSyncRequestOperation.class, name = "User"),
               @JsonSubTypes.Type(value = GroupSyncRequestOperation.class, name = "Group"),
               @JsonSubTypes.Type(
                       value = UserGroupMembershipSyncRequestOperation.class,
                       name = "UserGroupMembership"),
               @JsonSubTypes.Type(
                       value = GroupParentSyncRequestOperation.class,
                       name = "GroupParent"),
               @JsonSubTypes.Type(
                       value = PhotoSyncUserRequestOperation.class,
                       name = "photoUser")})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class SyncRequestOperation<T extends SyncableEntity> {
    @JsonProperty("data")
    private T syncableEntity;

    @JsonProperty("method")
    private HttpMethod httpMethod;

    // No-argument constructor for Jackson, which then fills the fields directly.
    protected SyncRequestOperation() {
    }

    public SyncRequestOperation(HttpMethod httpMethod, T syncableEntity) {
        this.httpMethod = httpMethod;
        this.syncableEntity = syncableEntity;
    }

    // Leaves the entity null.
    public SyncRequestOperation(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public T getSyncableEntity() {
        return syncableEntity;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    // Not serialized, since getter detection is turned off above.
    public Object getRequestReferenceData() {
        return null;
    }

}
