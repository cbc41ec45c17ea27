/*
 * A bulk sync request operation that carries a group entity. Jackson picks this class for the type
 * id "Group" and reads the group from the "data" property, while the HTTP method is kept by
 * SyncOperation.
 */
package com.vmware.vidm.usergroup.sync.bulk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.vidm.usergroup.sync.entity.SyncGroup;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(value = "Group")
@Schema(description = "Represents a Group sync operation")
public class GroupSyncRequestOperation extends SyncRequestOperation {

    /**
     * Exposed in JSON as "data", not under the field name.
     */
    @JsonProperty(value = "data")
    private SyncGroup syncableEntity;

    @Override
    @Schema(description = "The entity that the method operates on.",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @Valid
    public SyncGroup getSyncableEntity() {
        return syncableEntity;
    }

    @SuppressWarnings("unused")
    private GroupSyncRequestOperation() {
        super();
    }

    /**
     * SyncOperation stores the method; the group is kept as given, without a null check.
     */
    public GroupSyncRequestOperation(final HttpMethod httpMethod,
                                     final SyncGroup syncGroup) {
        super(httpMethod);
        this.syncableEntity = syncGroup;
    }
}
