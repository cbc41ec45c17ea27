/*
 * Immutable result of one push: a Status plus a message that is null unless the two-argument
 * constructor supplies one.
 */
package com.vmware.vidm.dirsynclib.gateway;

/**
 * Outcome of pushing one synced entity: SUCCESS, or ERROR with the reason.
 */
public class PushStatus {

    public enum Status {
        SUCCESS,
        ERROR
    }

    private final Status status;

    private final String errorMessage;

    public PushStatus(Status status) {
        // A success, or an error given without a reason, carries a null message.
        this(status, null);
    }

    public PushStatus(Status status, String errorMessage) {
        this.status = status;
        this.errorMessage = errorMessage;
    }

    public Status getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "PushStatus{status=" + status + ", errorMessage=" + errorMessage + "}";
    }
}
