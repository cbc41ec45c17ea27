/*
 * Two provisioning states, ACTIVE and MIGRATING.
 */
package com.vmware.vidm.usergroup.model.broker.provisioning;

public enum ProvisioningStatus {
    ACTIVE, MIGRATING
}
