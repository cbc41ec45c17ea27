/*
 * A bulk sync request operation that carries a user photo entity. Jackson picks this class for the
 * type id "photoUser", which, unlike the other ids, starts with a lowercase letter and must match
 * exactly. The entity is read from "data".
 */
package com.vmware.vidm.usergroup.sync.bulk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.vidm.usergroup.sync.entity.PhotoSyncUser;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

@JsonTypeName(value = "photoUser")
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(description = "Represents a Photo sync operation for a user")
public class PhotoSyncUserRequestOperation extends SyncRequestOperation {

    /**
     * Uses the same "data" property name as the other request operation subtypes.
     */
    @JsonProperty(value = "data")
    private PhotoSyncUser syncableEntity;

    @Override
    @Schema(description = "The entity that the method operates on.",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @Valid
    public PhotoSyncUser getSyncableEntity() {
        return syncableEntity;
    }

    @SuppressWarnings("unused")
    private PhotoSyncUserRequestOperation() {
        super();
    }

    public PhotoSyncUserRequestOperation(final HttpMethod httpMethod,
                                         final PhotoSyncUser syncableEntity) {
        super(httpMethod);
        this.syncableEntity = syncableEntity;
    }
}
