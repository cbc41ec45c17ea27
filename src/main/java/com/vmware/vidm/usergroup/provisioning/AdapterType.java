package com.vmware.vidm.usergroup.provisioning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * List of supported provisioning adapter types.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public enum AdapterType {
    SCIM20
}
