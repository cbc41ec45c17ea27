/*
 * Pairs a read-only mode status with the reason for it, for example ON with MIGRATION. An instance
 * can be created empty and filled through setters, created with both values at once, or chained
 * through the with-methods, which call the setters and return this. Either field may be null.
 */
package com.vmware.vidm.accesscontrol;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "ReadOnlyInfoMedia", description = "ReadOnly mode details")
public class ReadOnlyInfoMedia {

    @Schema(description = "ReadOnly mode status")
    private ReadOnlyStatusTO status;

    @Schema(description = "Field to store info about the status change if needed." +
            "We can use this field to see which feature has put the system in readonly mode")
    private ReadOnlyReasonTO reason;

    /**
     * Leaves both fields null so an instance can be filled one value at a time.
     */
    public ReadOnlyInfoMedia() {
    }

    public ReadOnlyInfoMedia(final ReadOnlyStatusTO status, final ReadOnlyReasonTO reason) {
        this.status = status;
        this.reason = reason;
    }

    public ReadOnlyStatusTO getStatus() {
        return status;
    }

    public void setStatus(final ReadOnlyStatusTO status) {
        this.status = status;
    }

    public ReadOnlyReasonTO getReason() {
        return reason;
    }

    public void setReason(final ReadOnlyReasonTO reason) {
        this.reason = reason;
    }

    public ReadOnlyInfoMedia withStatus(final ReadOnlyStatusTO status) {
        this.setStatus(status);
        return this;
    }

    public ReadOnlyInfoMedia withReason(final ReadOnlyReasonTO reason) {
        this.setReason(reason);
        return this;
    }

}
