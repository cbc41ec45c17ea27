/*
 * A bulk sync request operation that carries a group-parent entity. Jackson picks this class when
 * an operation's "type" is "GroupParent" and reads the entity from the "data" property.
 * SyncOperation holds the HTTP method.
 */
package com.vmware.vidm.usergroup.sync.bulk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.vidm.usergroup.sync.entity.SyncGroupParent;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(value = "GroupParent")
@Schema(description = "Represents a Group Parent Sync operation")
public class GroupParentSyncRequestOperation extends SyncRequestOperation {

    /**
     * Serialized as "data", the property name that every request operation subtype uses for its
     * entity.
     */
    @JsonProperty(value = "data")
    private SyncGroupParent syncableEntity;

    @Override
    @Schema(description = "The entity that the method operates on.",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @Valid
    public SyncGroupParent getSyncableEntity() {
        return syncableEntity;
    }

    @SuppressWarnings("unused")
    private GroupParentSyncRequestOperation() {
        super();
    }

    public GroupParentSyncRequestOperation(final HttpMethod httpMethod,
        final SyncGroupParent syncableEntity) {
        super(httpMethod);
        this.syncableEntity = syncableEntity;
    }
}
