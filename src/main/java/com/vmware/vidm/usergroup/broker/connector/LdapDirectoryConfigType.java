package com.vmware.vidm.usergroup.broker.connector;

/**
 * Constant names are the exact, case-sensitive strings accepted for the type field.
 */
public enum LdapDirectoryConfigType {

    /**
     * Active Directory through LDAP
     */
    ACTIVE_DIRECTORY_LDAP,

    /**
     * Active Directory through DNS Lookup.
     */
    ACTIVE_DIRECTORY_DNS_LOOKUP,
	
    OPEN_LDAP,
    
    ACTIVE_DIRECTORY_GLOBAL_CATALOG;
}
