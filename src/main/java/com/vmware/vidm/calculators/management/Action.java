package com.vmware.vidm.calculators.management;

/**
 * Enum for different action types supported in Calculator job Management
 */
public enum Action {
    /**
     * Constant names are lowercase, so anything resolving an action by its enum name sees exactly
     * these spellings.
     */
    start, resume, suspend, reset
}
