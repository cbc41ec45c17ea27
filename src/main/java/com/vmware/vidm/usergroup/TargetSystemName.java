/*
 * toString returns the display label, so ACCESS prints as Access rather than its constant name.
 */
package com.vmware.vidm.usergroup;

public enum TargetSystemName {

    ACCESS("Access"),
    UEM("UEM");

    private final String name;

    TargetSystemName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }


}
