/*
 * Says who owns an auth type; the deserializer falls back to INTERNAL when no owner is given.
 */
package com.vmware.vidm.federation.ruleset.model;

public enum AuthTypeOwner {
    INTERNAL,
    THIRDPARTY;
}
