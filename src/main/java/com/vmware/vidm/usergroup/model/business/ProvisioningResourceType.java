/*
 * Kinds of resource a provisioning state can refer to.
 */
package com.vmware.vidm.usergroup.model.business;

public enum ProvisioningResourceType {
    USER,
    GROUP,
    DIRECTORY,
    MEMBERSHIP,
    ATTRIBUTE_ALIAS
}
