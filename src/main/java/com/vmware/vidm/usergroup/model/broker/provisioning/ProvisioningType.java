/*
 * Provisioning types a switch can target: JIT, LDAP or SCIM.
 */
package com.vmware.vidm.usergroup.model.broker.provisioning;

public enum ProvisioningType {
    JIT, LDAP, SCIM
}
