package com.vmware.vidm.common.gateway.mesh;

/**
 * Enumeration that defines the list of versions supported by the automated gateway generation
 */
public enum Version {
    /**
     * Declaration order fixes ordinal() values, so add new versions after V3_0.
     */
    UNKNOWN,
    V1_0,
    V2_0,
    V3_0;
}
