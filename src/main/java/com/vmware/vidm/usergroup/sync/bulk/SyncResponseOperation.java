/*
 * Reports the outcome of one bulk sync operation: the HTTP method that was run, a SyncStatus with
 * the result code and message, and optionally part of the request payload. An instance is built
 * with the method-and-status constructor, and withRequestPayload then attaches the payload in the
 * same expression.
 */
package com.vmware.vidm.usergroup.sync.bulk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(description = "Represents a response for a sync bulk operation. " +
        "The sync response is composed by a list of these SyncResponseOperations.")
public class SyncResponseOperation extends SyncOperation {

    /**
     * Typed as Object so that any payload shape can be echoed back; it stays null unless set.
     */
    @Nullable
    private Object requestPayload;
    private SyncStatus status;

    @SuppressWarnings("unused")
    private SyncResponseOperation() {
        super();
    }

    public SyncResponseOperation(HttpMethod httpMethod, SyncStatus status) {
        super(httpMethod);
        this.status = status;
    }

    @Schema(description = "Status of the operation that was executed.",
            requiredMode = Schema.RequiredMode.REQUIRED)
    public SyncStatus getStatus() {
        return status;
    }

    @Nullable
    @Schema(description = "Optional returned payload that was sent along with request. " +
            "Only externalId is returned from request payload at this time. ")
    public Object getRequestPayload() {
        return requestPayload;
    }

    public void setRequestPayload(Object requestPayload) {
        this.requestPayload = requestPayload;
    }

    /**
     * Changes this instance and returns it, so a caller can write new
     * SyncResponseOperation(HttpMethod.POST, status).withRequestPayload(payload).
     */
    public SyncResponseOperation withRequestPayload(Object payload) {
        this.setRequestPayload(payload);
        return this;
    }

}
