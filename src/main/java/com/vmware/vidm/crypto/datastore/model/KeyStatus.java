package com.vmware.vidm.crypto.datastore.model;

/**
 * Life-cycle state of a stored key. The stored column holds {@link #getStatus()}.
 */
public enum KeyStatus {
    ACTIVE("ACTIVE"),
    INACTIVE("INACTIVE"),
    PENDING_VERIFICATION("PENDING_VERIFICATION"),
    REVOKED("REVOKED");

    private final String status;

    KeyStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
