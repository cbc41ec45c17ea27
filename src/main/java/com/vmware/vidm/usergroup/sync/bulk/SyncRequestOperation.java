package com.vmware.vidm.usergroup.sync.bulk;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.vidm.usergroup.sync.entity.SyncableEntity;

/**
 * Base request operation class that contains type and reference to concrete operation class. The classes should be used
 * in the request itself via {@link SyncRequestOperation} list.
 */
// Jackson json: polymorphic deserialization
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        // Each name must match the subclass's @JsonTypeName; a "type" value not listed here cannot
        // be deserialized into an operation.
        @JsonSubTypes.Type(value = UserSyncRequestOperation.class, name = "User"),
        @JsonSubTypes.Type(value = GroupSyncRequestOperation.class, name = "Group"),
        @JsonSubTypes.Type(value = UserGroupMembershipSyncRequestOperation.class, name = "UserGroupMembership"),
        @JsonSubTypes.Type(value = GroupParentSyncRequestOperation.class, name = "GroupParent"),
        @JsonSubTypes.Type(value = PhotoSyncUserRequestOperation.class, name = "photoUser")
})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
//allow ignore unknown JSON fields
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class SyncRequestOperation extends SyncOperation {

    // Public so that the subclasses' private no-arg constructors, used by Jackson, can chain to
    // it.
    public SyncRequestOperation() {
        super();
    }

    public SyncRequestOperation(HttpMethod httpMethod) {
        super(httpMethod);
    }

    // Jackson sees fields only and getters are hidden, so this getter adds no JSON property; the
    // entity travels in each subclass's "data" field.
    public abstract SyncableEntity getSyncableEntity();
}
