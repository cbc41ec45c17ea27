/*
 * Lists the five resource kinds that provisioning code distinguishes.
 */
package com.vmware.vidm.usergroup.provisioning;

/**
 * provisioningResourceType enum class
 */

public enum ProvisioningResourceType {
    USER, GROUP, DIRECTORY, MEMBERSHIP, ATTRIBUTE_ALIAS
}
