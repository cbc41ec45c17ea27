package com.vmware.vidm.usergroup.provisioning;

/**
 * How provisioning APIs on a target system are authenticated. The JSON names are the lower-case
 * constant names used as the connection's "type" property.
 */
public enum AuthenticationType {
    AUTHORIZATION_TOKEN,
    OAUTH2_CLIENT_CREDENTIALS
}
