package com.vmware.vidm.usergroup.sync.bulk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.List;

/**
 * Bulk request represents request with number of operations to handle. It can create/update/delete user, groups,
 * membership and other syncable entities with single request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(description = "Represents the BulkSync request that has the list of operations to perform")
public class BulkSyncRequestMedia extends AbstractMediaType {

    /**
     * Vendor media type for this request body; changing the string changes the wire contract.
     */
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.bulk.sync.request+json";

    private List<SyncRequestOperation> operations;

    /**
     * Used reflectively by Jackson; operations stays null until bound.
     */
    @SuppressWarnings("unused")
    private BulkSyncRequestMedia() {
    }
    
    /**
     * The list reference is stored as given, not copied.
     */
    public BulkSyncRequestMedia(final List<SyncRequestOperation> operations) {
        this.operations = operations;
    }

    @Schema(description = "List of operations that the server needs to perform.",
            requiredMode = Schema.RequiredMode.REQUIRED)
    public List<@Valid SyncRequestOperation> getOperations() {
        return operations;
    }
}
