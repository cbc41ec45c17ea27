/*
 * Overall switch outcome with two states, COMPLETED or ERROR.
 */
package com.vmware.vidm.usergroup.model.broker.provisioning;

public enum DirectorySwitchProvisioningStatus {
    COMPLETED,
    ERROR
}
