/*
 * Lists the kinds of connection an LDAP directory config may declare.
 */
package com.vmware.vidm.usergroup.model.broker.connector;

public enum LdapDirectoryConfigType {
    ACTIVE_DIRECTORY_LDAP,
    OPEN_LDAP,
    ACTIVE_DIRECTORY_GLOBAL_CATALOG,
    ACTIVE_DIRECTORY_DNS_LOOKUP
}
