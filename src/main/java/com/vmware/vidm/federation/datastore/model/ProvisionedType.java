package com.vmware.vidm.federation.datastore.model;

/**
 * Represents the different types of IDPs, auto provisioned or manually provisioned
 *
 */
public enum ProvisionedType {
    /**
     * Two values only: auto provisioned or manual.
     */
    PROVISIONED,
    MANUAL
}
