package com.vmware.vidm.accesscontrol.model;

/**
 * Defines the distinct grant flows supported.
 */
public enum OAuth2FlowType {
    /**
     * Renaming a constant changes its name(), and with it any stored or serialized form.
     */
    AUTHORIZATION,
    IMPLICIT,
    HYBRID
}
