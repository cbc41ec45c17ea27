package com.vmware.vidm.federation.datastore.model;

/**
 * Represents the different types of supported IDPs
 */
public enum IdpType {
    /**
     * An IDP has exactly one of these three types.
     */
    SAML,
    OIDC,
    LDAP
}
