package com.vmware.vidm.federation.datastore.model;

/**
 * Represents the IDP status
 */
public enum IdpStatus {
    /**
     * A status is exactly one of these three values.
     */
    HEALTHY,
    UNHEALTHY,
    NOT_CONFIGURED
}
