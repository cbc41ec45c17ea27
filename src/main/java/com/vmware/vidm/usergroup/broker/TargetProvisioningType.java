/*
 * Names the two provisioning targets, LDAP and JIT.
 */
package com.vmware.vidm.usergroup.broker;

public enum TargetProvisioningType {
        LDAP,
        JIT
}
