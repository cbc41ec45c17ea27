/*
 * A bulk sync request operation that carries a user entity. Jackson picks this class for the type
 * id "User" and reads the user from the "data" property, while SyncOperation holds the HTTP
 * method.
 */
package com.vmware.vidm.usergroup.sync.bulk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.vmware.vidm.usergroup.sync.entity.SyncUser;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(value = "User")
@Schema(description = "Represents a single user sync operation")
public class UserSyncRequestOperation extends SyncRequestOperation {

    /**
     * Named "data" in JSON, the same as in the other request operation subtypes.
     */
    @JsonProperty(value = "data")
    private SyncUser syncableEntity;

    @SuppressWarnings("unused")
    private UserSyncRequestOperation() {
        super();
    }

    public UserSyncRequestOperation(final HttpMethod httpMethod,
                                    final SyncUser syncableEntity) {
        super(httpMethod);
        this.syncableEntity = syncableEntity;
    }

    @Override
    @Schema(description = "The entity that the method operates on.",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @Valid
    public SyncUser getSyncableEntity() {
        return syncableEntity;
    }
}
