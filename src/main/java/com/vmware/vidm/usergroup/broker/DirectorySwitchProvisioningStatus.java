/*
 * Lists the outcomes of a provisioning switch. It also serves as the enum that status strings are
 * validated against.
 */
package com.vmware.vidm.usergroup.broker;

public enum DirectorySwitchProvisioningStatus {
    COMPLETED, ERROR
}
