/*
 * Lists the two deployment kinds; toString gives their lowercase names.
 */
package com.vmware.vidm.accesscontrol;

public enum DeploymentType {

    EMBEDDED("embedded"),
    APPLIANCE("appliance");

    private String type;

    DeploymentType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }

}
