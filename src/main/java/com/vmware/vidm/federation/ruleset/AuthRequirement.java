package com.vmware.vidm.federation.ruleset;

/**
 * Possible auth requirements to match the current auth types in
 * {@link com.vmware.vidm.federation.ruleset.model.AuthType}.
 * For now it supports only shift-based authentication.
 */
public enum AuthRequirement {
    /**
     * Produced when any required auth type is shift-based.
     */
    SHIFT_BASED_AUTH
}
