/*
 * A bulk sync request operation that carries a user-group membership entity. Jackson picks this
 * class for the type id "UserGroupMembership" and reads the membership from "data", with the HTTP
 * method kept by SyncOperation.
 */
package com.vmware.vidm.usergroup.sync.bulk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.vidm.usergroup.sync.entity.SyncUserGroupMembership;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(value = "UserGroupMembership")
@Schema(description = "Represents a User Group Membership change sync operation")
public class UserGroupMembershipSyncRequestOperation extends SyncRequestOperation {

    @JsonProperty(value = "data")
    private SyncUserGroupMembership syncableEntity;

    @SuppressWarnings("unused")
    private UserGroupMembershipSyncRequestOperation() {
        super();
    }

    /**
     * Stores the method through SyncOperation and keeps the membership entity as given.
     */
    public UserGroupMembershipSyncRequestOperation(HttpMethod httpMethod, SyncUserGroupMembership syncableEntity) {
        super(httpMethod);
        this.syncableEntity = syncableEntity;
    }

    @Override
    @Valid
    public SyncUserGroupMembership getSyncableEntity() {
        return syncableEntity;
    }
}
