/*
 * Enumerates the three policy actions, each tied to a lowercase text name that getName and value
 * both return.
 */
package com.vmware.vidm.accesscontrol.operations.components.policy.entities;

public enum PolicyActionTO {

    ALLOW("allow"), DENY("deny"), AUTH("auth");

    private String name;

    PolicyActionTO(final String name) {
        this.name = name;
    }

    /**
     * Matches case-insensitively, so "Deny" gives DENY; an unknown name throws with the input in
     * the message, and null throws "Action not provided."
     */
    public static PolicyActionTO fromValue(String name) {
        if (name != null) {
            for (PolicyActionTO policyActionTO : values()) {
                if (policyActionTO.getName().equalsIgnoreCase(name)) {
                    return policyActionTO;
                }
            }
            throw new IllegalArgumentException(name + " is an invalid action.");
        }
        throw new IllegalArgumentException("Action not provided.");
    }

    public String getName() {
        return name;
    }

    public String value() {
        return this.name;
    }
}
