/*
 * Lifecycle state of a Token; persisted by ordinal, so constant order matters.
 */
package com.vmware.vidm.token.datastore.model;

public enum TokenState {
    ACTIVE,
    REVOKED
}
