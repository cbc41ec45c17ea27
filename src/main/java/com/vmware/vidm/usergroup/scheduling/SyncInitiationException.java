/*
 * Checked exception raised when a scheduled directory sync cannot be started;
 * DirectorySyncInitiator passes the underlying failure as its cause.
 */
package com.vmware.vidm.usergroup.scheduling;

public class SyncInitiationException extends Exception {

    public SyncInitiationException() {
    }

    public SyncInitiationException(final String message) {
        super(message);
    }

    public SyncInitiationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public SyncInitiationException(final Throwable cause) {
        super(cause);
    }
}
