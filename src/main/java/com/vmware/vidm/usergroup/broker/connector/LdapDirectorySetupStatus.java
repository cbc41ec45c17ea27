/*
 * Two setup states for an LDAP directory: initial and completed.
 */
package com.vmware.vidm.usergroup.broker.connector;

public enum LdapDirectorySetupStatus {
    INITIAL, COMPLETED;
}
