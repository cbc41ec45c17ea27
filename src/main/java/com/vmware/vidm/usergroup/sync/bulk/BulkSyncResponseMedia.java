/*
 * Carries the reply to a bulk sync request. It holds one SyncResponseOperation per performed
 * operation and is exchanged under the vendor media type in MEDIA_TYPE_NAME.
 */
package com.vmware.vidm.usergroup.sync.bulk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Bulk response
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(description = "Represents the BulkSync response that has the list of the results of the operations performed.")
public class BulkSyncResponseMedia extends AbstractMediaType {

    /**
     * The vendor media type string that names this response body; it pairs with the request type
     * declared in BulkSyncRequestMedia.
     */
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.bulk.sync.response+json";

    private List<SyncResponseOperation> operations;

    /**
     * A no-argument constructor used only for JSON deserialization, which is why it is private and
     * marked unused.
     */
    @SuppressWarnings("unused")
    private BulkSyncResponseMedia() {
    }

    /**
     * Keeps the caller's list reference as given, with no copy and no null check.
     */
    public BulkSyncResponseMedia(final List<SyncResponseOperation> operations) {
        this.operations = operations;
    }

    @Schema(description = "The result operations for a batch request.",
            requiredMode = Schema.RequiredMode.REQUIRED)
    public List<SyncResponseOperation> getOperations() {
        return operations;
    }
}
